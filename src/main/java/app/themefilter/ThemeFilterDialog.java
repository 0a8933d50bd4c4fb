package app.themefilter;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.bauma16.R;
import de.teldatix.android.eyeguidecf.views.IndexableListView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import app.adapter.BaseRowAdapter;
import app.favorites.ui.ViewFinders;
import app.lecture.Talk;
import app.listitem.ItemTypeHandler;
import app.listitem.ItemViewHolder;
import app.model2.FilterCondition;
import app.model2.Item;
import app.model2.LoadMode;
import app.search.FilterSet;
import app.settings.AppLogger;
import app.settings.AppSettings;
import app.topics.EntityTopicQuery;
import app.topics.Topic;
import app.util.FontUtils;
import app.util.UriUtils;
import app.util.WebViewConfig;

/**
 * Dialog to select filter conditions.
 * <p>
 * The <i>themeClass</i> is the class used to load items and defines the model element the user wants to filter.
 * <p>
 * <i>rootItem</i> is an (optional) specific item that is used instead of all items of <i>themeClass</i> as initial
 * list of filter conditions. If set, the dialog opens directly with the sublist of this item and the OK button on that
 * level returns the result.
 * <p>
 * <i>initialSelection</i> is a {@code FilterSet} with the initially selected theme ids and filters. All selected
 * filter items are added to the result built in {@code buildResult}.
 * <p>
 * <i>selectedIds</i> is a list of ids that is excluded when loading filter items.
 * <p>
 * <i>resultListener</i> is a callback to return the resulting filter when the user closes the dialog with the OK button.
 */
public final class ThemeFilterDialog extends Dialog implements View.OnClickListener,
        ItemTypeHandler.OnItemBoundListener, ThemeCheckHolder.CheckListener {
    /**
     * Minimum number items to be selected.
     */
	private int minAnswers = 0;
    /**
     * Maximum number items to be selected.
     */
	private int maxAnswers = 0;

    /**
     * Current state of the dialog.
     */
	private enum ViewState {
		PROGRESS, MAIN, SUBLIST
	}

    /**
     * Listener that returns the filter result.
     */
	private FilterResultListener resultListener;

    /**
     * Model class that serves as source for filter data.
     */
	private Class themeClass = null;

    /**
     * A flag whether to use a {@link #webView} for loading and displaying the filter conditions or use an Android native
     * view.
     */
    private boolean useWebView = false;

    /**
     * The filter set with the initial selection.
     */
	private FilterSet initialSelection;

	private Map<String, String> elementIds;

    /**
     * A list of ids to be excluded from loading filter conditions.
     */
	private List<String> selectedIds;

	private Topic rootItem;

	private Topic filter;

	private ViewState viewState;

	// view references and data lists
	private Button okButton, cancelButton, resetButton;
	private View mainPage;
	private LinearLayout mainPageLayout;
	private View progressPage;
	private IndexableListView subThemesList;
	private View sublistPage;
	private View buttonBar;
	private WebView webView;
	private ArrayList<FilterEntry> themes;
	private ArrayList<FilterViewHolder> textInputs;
	private ArrayList<ThemeInfoHolder> themeInfoViews;
	private ArrayList<ThemeViewHolder> checkItems;
	private Stack<FilterEntry> pathStack = new Stack<>();

	public interface FilterResultListener {
		/**
		 * Result listener that receives the selected {@link FilterSet} when the dialog is closed with OK.
		 *
		 * @param filter The filter conditions.
		 */
		void onFilterResult(FilterSet filter);
	}

	public ThemeFilterDialog(Context context, Class themeClass, FilterResultListener listener, FilterSet selection) {
		super(context);
		init(themeClass, listener, selection);
	}

    /**
     * Adds a visual separator for group items.
     *
     * @param inflater {@code LayoutInflater} to set up the view.
     */
	private void addDivider(LayoutInflater inflater) {
		View dividerView = inflater.inflate(R.layout.list_item_divider, null);
		mainPageLayout.addView(dividerView);
	}

    /**
     * Adds a visual text input representation of the filter item.
     *
     * @param adapter ThemeAdapter
     * @param inflater LayoutInflater
     * @param label Item label.
     * @param value Item value.
     * @return A {@code FilterViewHolder}.
     */
	private FilterViewHolder addTextInput(ThemeAdapter adapter, LayoutInflater inflater, String label, String value) {
		View view = inflater.inflate(R.layout.list_item_filter_text_input, null);

		FilterItem item = new FilterItem(label, value);
		FilterViewHolder holder = (FilterViewHolder) adapter.getView(item, view, null);

		applySelectableBackground(view);
		mainPageLayout.addView(view);

		addDivider(inflater);
		return holder;
	}

    /**
     * Adds a visual checkbox representation of the filter item.
     *
     * @param adapter ThemeAdapter
     * @param inflater LayoutInflater
     * @param label Item label.
     * @param isChecked Initial check state of the item.
     * @return A {@code ThemeViewHolder}.
     */
	private ThemeViewHolder addCheckItem(ThemeAdapter adapter, LayoutInflater inflater, String label, boolean isChecked) {
		View view = inflater.inflate(R.layout.list_item_theme_check, null);
		ThemeItem item = new ThemeItem(label, isChecked);
		ThemeViewHolder holder = (ThemeViewHolder) adapter.getView(item, view, null);

		applySelectableBackground(view);
		mainPageLayout.addView(view);

		addDivider(inflater);
		return holder;
	}

    /**
     * Adds a filter item to the main page of the dialog.
     *
     * @param adapter ThemeAdapter
     * @param inflater LayoutInflater
     * @param theme Entry to display.
     */
	private void addThemeItem(ThemeAdapter adapter, LayoutInflater inflater, final FilterEntry theme) {
		View view = inflater.inflate(R.layout.list_item_theme_info, null);
		view.setTag(theme);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showState(ViewState.PROGRESS);
				// The tag set above carries the entry this row stands for.
				new ThemeSublistTask((FilterEntry) v.getTag(), themeClass).execute();
			}
		});

		// The holders are kept so showState(MAIN) can refresh them after a sublist changes
		// selections.
		themeInfoViews.add((ThemeInfoHolder) adapter.getView(theme, view, null));
        applySelectableBackground(view);
        mainPageLayout.addView(view);
        addDivider(inflater);
	}

    /**
     * Returns the number of selected keys of all themes plus the size of <i>extraSelection</i>.
     */
	private int countSelected(List<String> extraSelection) {
		int current = 0;
		for (final FilterEntry theme : themes) {
			List<String> selected = theme.getSelectedKeys();
			if (selected != null && selected.size() > 0) {
				current += selected.size();
			}
		}
		return current + extraSelection.size();
	}

	/**
	 * MAIN maps to the web view or the native page, depending on useWebView, so the same state
	 * serves both ways of showing the filters.
	 */
	private View pageFor(ViewState state) {
		switch (state) {
		case PROGRESS:
			return progressPage;
		case MAIN:
			return useWebView ? webView : mainPage;
		case SUBLIST:
			return sublistPage;
		default:
			return null;
		}
	}

    /**
     * Applies the selectable item background to the given {@link View}.
     *
     * @param view View to change the background of.
     */
	private void applySelectableBackground(View view) {
		TypedValue typedValue = new TypedValue();
        SymeVexCFApp.getInstance().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue,
				true);
		view.setBackgroundResource(typedValue.resourceId);
	}

	/**
	 * Hides every page that is not part of the target state, then shows the page from pageFor. The
	 * PROGRESS state also hides the button bar, so OK and Cancel cannot be pressed while loading.
	 */
	private void showState(ViewState state) {
		View view = pageFor(state);
		viewState = state;
		switch (state) {
		case PROGRESS:
			mainPage.setVisibility(View.GONE);
            webView.setVisibility(View.GONE);
			buttonBar.setVisibility(View.GONE);
			sublistPage.setVisibility(View.GONE);
			break;
		case MAIN:
			// The dialog only becomes cancelable once MAIN is reached. onCreate turns this off, so
			// Back does nothing while the first load runs.
			setCancelable(true);
            if (useWebView) {
				mainPage.setVisibility(View.GONE);
            } else {
				webView.setVisibility(View.GONE);
            }
			sublistPage.setVisibility(View.GONE);
			buttonBar.setVisibility(View.VISIBLE);
			progressPage.setVisibility(View.GONE);
			// Theme rows are refreshed so their summaries show selections made in a sublist.
			for (ThemeInfoHolder holder : themeInfoViews) {
				holder.refresh();
			}

			cancelButton.setVisibility(View.VISIBLE);
			cancelButton.setText(SymeVexCFApp.getInstance().getString(R.string.cancel_text));
			okButton.setText(SymeVexCFApp.getInstance().getString(R.string.ok_text));
			// The sublist adapter is detached when leaving the sublist; the next ThemeSublistTask
			// sets a new one.
			subThemesList.setAdapter(null);
			break;
		case SUBLIST:
			mainPage.setVisibility(View.GONE);
            webView.setVisibility(View.GONE);
			buttonBar.setVisibility(View.VISIBLE);
			progressPage.setVisibility(View.GONE);
			cancelButton.setVisibility(View.GONE);
			// At the top level of a rootItem dialog, OK finishes the dialog. Everywhere else in a
			// sublist it steps back, which matches the SUBLIST branch of onClick.
			if (rootItem == null || !pathStack.isEmpty()) {
				okButton.setText(SymeVexCFApp.getInstance().getString(R.string.back_text));
			} else {
				okButton.setText(SymeVexCFApp.getInstance().getString(R.string.ok_text));
			}
			break;
		default:
			break;
		}
		// Non-progress pages fade in over 500 ms from alpha 0. The progress page appears at once.
		if (viewState != ViewState.PROGRESS) {
			view.setVisibility(View.VISIBLE);
			view.setAlpha(0.0F);
			view.animate().setDuration(500).alpha(1.0F);
		} else {
			view.setVisibility(View.VISIBLE);
		}
	}

    /**
     * Shows the message for exceeding maximum allowed answers.
     */
	private void showMaxAnswersToast() {
		String message = getContext().getString(R.string.mm_max_answers, maxAnswers);
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Shows the message for falling below minimum number of answers.
     */
	private void showMinAnswersToast() {
		String message = getContext().getResources().getQuantityString(R.plurals.mm_min_answers, minAnswers, minAnswers);
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }

	/**
	 * Build the result of the filter dialog.
	 *
     * @return The filter result.
	 */
	public FilterSet buildResult() {
		// Themes with no selected keys are left out of the result.
		FilterSet result = new FilterSet();
		result.setEntityClass(themeClass);
		for (FilterEntry theme : themes) {
			List<String> keys = theme.getSelectedKeys();
			if (keys != null && keys.size() > 0) {
				result.putTheme(theme.getTitle(), keys, theme.getSummary());
			}
		}

		for (FilterViewHolder inputHolder : textInputs) {
			Map.Entry<Integer, FilterCondition> currItem = inputHolder.getCurrentItem();
			// The text currently typed is written into the holder's condition at build time,
			// before it is added.
			currItem.getValue().setValue(inputHolder.getSelection().text);
			result.addColFilter(currItem.getKey(), currItem.getValue());
		}

		for (ThemeViewHolder checkHolder : checkItems) {
			result.addFlagFilter(checkHolder.item.getId(), checkHolder.item.isChecked2());
		}

		// Excluded ids taken from the initial selection are passed on to the result unchanged.
		if (selectedIds != null) {
			for (String selectedId : selectedIds) {
				result.addExclude(selectedId);
			}
		}
		if (initialSelection != null) {
			result.setCurrentTheme(initialSelection.getCurrentTheme());
		}
		return result;
	}

	public void init(Class themeClass, FilterResultListener listener, FilterSet selection) {
		textInputs = new ArrayList<>();
		checkItems = new ArrayList<>();

        // An entity class stored in the selection takes precedence over the class passed in.
        if (selection != null && selection.getEntityClass() != null) {
			this.themeClass = selection.getEntityClass();
        } else {
			this.themeClass = themeClass;
        }
		resultListener = listener;
		initialSelection = selection;
		selectedIds = (selection != null ? selection.getExcludes() : null);
        if (themeClass == Talk.class && !TextUtils.isEmpty("")) {
            useWebView = true;
        }
	}

	/**
	 * Determines if a theme check may change the selection state. A check is allowed if the maximum number of answers
	 * is not exceeded.
	 *
	 * @param checkHolder {@code ThemeCheckHolder} whose check is changed.
	 * @param selectedIds List of currently selected ids in <i>checkHolder</i>.
	 * @return <code>true</code> if the selection is allowed, otherwise <code>false</code>.
	 */
	@Override
	public boolean allowCheck(ThemeCheckHolder checkHolder, List<String> selectedIds) {
		// A maxAnswers of 0 or less means no limit. The check rejects only when the total goes
		// past the maximum. For example, with maxAnswers 3, two keys already selected and two
		// candidate ids, the total is 4 > 3, so the check is refused.
		if (maxAnswers > 0 && selectedIds != null) {
			int currentCount = countSelected(selectedIds);
			if (currentCount > maxAnswers) {
				showMaxAnswersToast();
				return false;
			}
		}
		return true;
	}

	@Override
	public void onItemBound(ItemViewHolder holder, View view, Item item) {
		if (holder instanceof ThemeCheckHolder) {
			((ThemeCheckHolder) holder).setListener(this);
		}
	}

    @TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public void onClick(View button) {
		if (button.equals(okButton)) {
			switch (viewState) {
			case PROGRESS:
				break;
			case MAIN:
                // In web mode, the selected DOM ids of each theme list are read via JavaScript and
                // copied into the children's selected flags. The callback for the last theme then
                // repeats the OK handling in native mode, so buildResult sees those flags.
                if (useWebView && elementIds != null) {
					for (int idx = 0; idx < themes.size(); idx++) {
						final FilterEntry entry = themes.get(idx);
						final boolean last = (idx == themes.size() - 1);
						String elementId = elementIds.get(entry.getId());
						webView.evaluateJavascript("getAllSelectedIds('" + elementId + "')",
						        new ValueCallback<String>() {
							@Override
							public void onReceiveValue(String result) {
								// evaluateJavascript delivers a JSON value, so a string result
								// arrives wrapped in double quotes. For example, "\"theme0_1
								// theme0_3\"" becomes "theme0_1 theme0_3", and splitting on spaces
								// gives two ids.
								if (result.startsWith("\"") && result.endsWith("\"")) {
									result = result.substring(1, result.length() - 1);
								}
								String[] ids;
                                if (result != null) {
                                    ids = result.split(" ");
                                } else {
                                    ids = new String[0];
                                }
								for (FilterEntry child : entry.populate(selectedIds, filter, themeClass)) {
                                    String childElemId = elementIds.get(child.getId());
                                    boolean selected = false;
                                    for (String selId : ids) {
                                        if (childElemId.equals(selId)) {
                                            selected = true;
                                            break;
                                        }
                                    }
									child.selected = selected;
								}

                                if (last) {
									// Posted so the repeated click runs after this callback has
									// returned, not from inside it.
									okButton.post(new Runnable() {
										@Override
										public void run() {
											// Switching off web mode makes the repeated click take
											// the dismiss branch instead of querying the page
											// again.
											useWebView = false;
                                            /* run the OK handling again with the native filter data */
											okButton.callOnClick();
										}
									});
                                }
							}
						});
					}
				} else {
					dismiss();
                    if (resultListener != null) {
						resultListener.onFilterResult(buildResult());
                    }
				}
				break;
			case SUBLIST:
				// The stack holds the levels above the current sublist. Popping it reloads the
				// parent list instead of leaving the sublist.
				if (!pathStack.isEmpty()) {
					FilterEntry popped = pathStack.pop();
					new ThemeSublistTask(popped, themeClass).execute();
				} else if (rootItem != null) {
					// minAnswers is only enforced here, when finishing a rootItem dialog. The
					// empty list means only the themes' own selected keys are counted.
					if (minAnswers <= 0 || countSelected(new ArrayList<String>()) >= minAnswers) {
						dismiss();
						if (resultListener != null) {
							resultListener.onFilterResult(buildResult());
						}
					} else {
						showMinAnswersToast();
						// Returning keeps the dialog open so the user can select more.
						return;
					}
				} else {
					showState(ViewState.MAIN);
				}
				break;
			default:
				break;
			}
		} else if (button.equals(resetButton) && sublistPage.getVisibility() == View.VISIBLE) {
			@SuppressWarnings("unchecked")
			ArrayList<FilterEntry> subItems = (ArrayList<FilterEntry>) resetButton.getTag();
			for (FilterEntry item : subItems) {
				item.reset();
                ((BaseAdapter) subThemesList.getAdapter()).notifyDataSetChanged();
			}
		} else if (button.equals(cancelButton)) {
			cancel();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        LayoutInflater inflater = LayoutInflater.from(getContext());
		View dialogView = inflater.inflate(R.layout.dialog_theme_filter, null);
		setContentView(dialogView);
		// The dialog fills the whole window, not the default dialog size.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // In kiosk mode the dialog hides the system bars like the rest of the screen does.
        if (AppSettings.isKioskTimeoutSet()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE
            );
        }

        progressPage = findViewById(R.id.dialog_theme_filter_progress_page);
		FontUtils.applyFont(progressPage);

        mainPage = findViewById(R.id.dialog_theme_filter_main_page);
		FontUtils.applyFont(mainPage);
        mainPageLayout = (LinearLayout) findViewById(R.id.dialog_theme_filter_main_page_layout);

        sublistPage = ViewFinders.findView(dialogView, R.id.dialog_theme_filter_sublist_layout);
		FontUtils.applyFont(sublistPage);
        subThemesList = (IndexableListView) findViewById(R.id.dialog_theme_filter_sub_themes_list);

        resetButton = ViewFinders.findButtonWithListener(dialogView, R.id.dialog_theme_filter_sublist_reset_button,
				this);
		
		webView = (WebView) findViewById(R.id.dialog_theme_filter_webview);
        WebViewConfig.applyDefaults(webView);

        buttonBar = findViewById(R.id.dialog_theme_filter_buttons);
		FontUtils.applyFont(buttonBar);

        okButton = ViewFinders.findButtonWithListener(dialogView, R.id.dialog_theme_filter_button_ok, this);
        cancelButton = ViewFinders.findButtonWithListener(dialogView, R.id.dialog_theme_filter_button_cancel, this);

        // Blocked until showState(MAIN) turns cancelling back on.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
		setTitle(SymeVexCFApp.getInstance().getString(R.string.filter_text));
	}

	@Override
	public void onStart() {
		super.onStart();
		// Every start reloads the themes from scratch, showing the progress page until the load
		// finishes.
		showState(ViewState.PROGRESS);
        SymeVexCFApp.getInstance().executeTask(new ThemeLoadTask());
    }
	
	/**
	 * Sets the filter.
	 * 
	 * @param filter
	 *          Filter to use
	 */
	public void setFilter(Topic filter) {
		this.filter = filter;
	}

	private final class ThemeLoadTask extends AsyncTask<Object, Object, Object> {
		@Override
		protected Object doInBackground(Object... params) {
			try {
				// themes is replaced on the background thread and read on the UI thread in
				// onPostExecute.
				themes = new ArrayList<>();

                ArrayList<Item> fetched;
				if (rootItem != null) {
                    fetched = new ArrayList<>();
                    fetched.add(rootItem);
                } else {
                    EntityTopicQuery query = new EntityTopicQuery(themeClass, selectedIds);
                    fetched = query.loadItems(LoadMode.LIST);
                }
                // A null or empty result leaves themes empty, and the main page then shows no
                // theme rows.
                if (fetched != null && fetched.size() > 0) {
                    for (final Item item : fetched) {
                        Collection<String> initialIds = null;
                        String initialTitle = null;
                        if (initialSelection != null) {
                            initialIds = initialSelection.getThemeIds(item.getTitle());
                            initialTitle = initialSelection.getThemeTitle(item.getTitle());
						}
                        FilterEntry entry = FilterEntry.create(item, initialIds, initialTitle);
						List<FilterEntry> children = entry.populateEntries(selectedIds, filter, themeClass, false, !useWebView);
						// show theme only if it has children
                        if (children.size() > 0) {
                            themes.add(entry);
                        }
					}
				}
			} catch (Exception ex) {
				// The exception is handed to onPostExecute so it is logged on the UI thread. In
				// that case the dialog is cancelled.
				return ex;
			}
			return Boolean.TRUE;
		}

		@Override
		protected void onPostExecute(Object result) {
			if (result instanceof Exception) {
				// error loading list of themes
				AppLogger.error(ThemeFilterDialog.class, (Exception) result);
				ThemeFilterDialog.this.cancel();
			} else if (result instanceof Boolean && result.equals(Boolean.TRUE)) {
				themeInfoViews = new ArrayList<>();

                if (useWebView) {
                    // Maps entry ids to the DOM ids used in the template. The list of the first
                    // theme is "theme0" and its second child is "theme0_1". onClick uses this map
                    // to read the selection back.
                    elementIds = new HashMap<>();
                    String tplData = StorageManager.INSTANCE.readStoredText("filter_template.html");
					StringBuilder buf = new StringBuilder();
					for (int idx = 0; idx < themes.size(); idx++) {
						FilterEntry entry = themes.get(idx);
						String elementId = "theme" + idx;
						elementIds.put(entry.getId(), elementId);
						buf.append("<h4>");
						buf.append(entry.getTitle());
						buf.append("</h4>");
						buf.append("<ul id=\"").append(elementId).append("\" class=\"filterList\">");
                        List<FilterEntry> children = entry.populate(selectedIds, filter, themeClass);
						for (int subIdx = 0; subIdx < children.size(); subIdx++) {
							FilterEntry childEntry = children.get(subIdx);
							String childElemId = "theme" + idx + "_" + subIdx;
							elementIds.put(childEntry.getId(), childElemId);
							buf.append("<li id=\"").append(childElemId).append("\" class=\"filterItem");
							buf.append(childEntry.selected ? " filterActiveItem" : "");
							buf.append("\">");
							buf.append("<a class=\"filterToggle\" href=\"#toggle\">");
							buf.append(childEntry.getTitle());
							buf.append("</a>");
							buf.append("</li>");
						}
						buf.append("</ul>");
					}

					// replaceAll treats '$' and '\' in the replacement text as group references
					// and escapes, so the title and content are inserted under those rules.
					String html = tplData.replaceAll("\\$\\{TITLE\\}",
                            SymeVexCFApp.getInstance().getString(R.string.filter_text));
                    html = html.replaceAll("\\$\\{CONTENT\\}", buf.toString());
					webView.loadDataWithBaseURL(UriUtils.localFileUri("").toString(), html, "text/html", "UTF-8", null);

					showState(ViewState.MAIN);
				} else {
                    ThemeAdapter adapter = new ThemeAdapter();
					LayoutInflater inflater = (LayoutInflater) SymeVexCFApp.getInstance().getApplicationContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // The layout is cleared because the load runs again on every onStart.
                    mainPageLayout.removeAllViews();
					for (final FilterEntry theme : themes) {
						addThemeItem(adapter, inflater, theme);
					}
                    if (initialSelection != null) {
						for (Map.Entry<Integer, FilterCondition> filter : initialSelection.getColFilters()) {
							FilterViewHolder viewHolder = addTextInput(adapter, inflater,
                                    SymeVexCFApp.getInstance().getString(filter.getKey()), filter.getValue().getValue());
							viewHolder.updateSuggestions(filter);
							textInputs.add(viewHolder);
						}
						for (ThemeItem theme : initialSelection.getFlagFilters()) {
                            ThemeViewHolder viewHolder = addCheckItem(adapter, inflater, theme.getId(), theme.isChecked2());
							checkItems.add(viewHolder);
						}
					}
					// A rootItem dialog skips MAIN and opens straight into the sublist of its
					// single entry.
					if (rootItem != null) {
						showState(ViewState.PROGRESS);
						new ThemeSublistTask(themes.get(0), themeClass).execute();
					} else {
						showState(ViewState.MAIN);
					}
					FontUtils.applyFont(mainPage);
				}
			}
		}
	}

	/**
	 * Async task to load the next level of the tree of conditions - that is the successor list of a tapped item.
	 */
	private final class ThemeSublistTask extends AsyncTask<Object, Object, List<Item>> {
		private FilterEntry theme;
		private Class themeClass;

		ThemeSublistTask(FilterEntry theme, Class themeClass) {
			this.theme = theme;
            this.themeClass = themeClass;
		}

		@Override
		protected void onPostExecute(List<Item> result) {
			// The reset button keeps the list of this level so reset can clear exactly these
			// items.
			resetButton.setTag(result);
			ThemeAdapter adapter = new ThemeAdapter();
			adapter.setOnItemBoundListener(ThemeFilterDialog.this);
			subThemesList.setAdapter(new BaseRowAdapter(adapter, result, 1));
            subThemesList.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
					if (parent.getItemAtPosition(position) instanceof FilterEntry) {
						FilterEntry parentTheme = (FilterEntry) parent.getItemAtPosition(position);
						// items with this flag open their own sublist
                        if (parentTheme.getTheme().hasFlag(512)) {
							showState(ViewState.PROGRESS);
							// The level being left is pushed, not the tapped one, so OK (Back)
							// reloads the list the tap came from.
							pathStack.push(theme);
							new ThemeSublistTask(parentTheme, themeClass).execute();
						} else {
							// Only selecting is limited by maxAnswers; deselecting is always
							// allowed.
							boolean select = !parentTheme.selected;
							// check if selection is allowed
                            if (select && maxAnswers > 0) {
								List<String> ids = FilterSet.collectIds(parentTheme.getTheme());
								if (countSelected(ids) > maxAnswers) {
									showMaxAnswersToast();
									return;
								}
							}
							parentTheme.selected = select;
							BaseAdapter adapter = ((BaseAdapter) parent.getAdapter());
							adapter.notifyDataSetChanged();
						}
					}
				}
			});
			FontUtils.applyFont(sublistPage);
			showState(ViewState.SUBLIST);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected List<Item> doInBackground(Object... params) {
            // The list of FilterEntry is passed through a raw List so it can be returned as a List
            // of Item.
            return (List<Item>) (List) theme.populate(selectedIds, filter, themeClass);
        }
	}
}
