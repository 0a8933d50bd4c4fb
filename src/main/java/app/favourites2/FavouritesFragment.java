/*
 * A favourites list screen whose extras depend on the uri's "type" parameter. Lectures get a
 * private-event button that requests calendar permission and then creates a calendar entry;
 * persons may get a private-contact button; companies may get a round-trip button; books get an
 * ISBN-search action button; downloads get an export menu entry that runs a ZipExportTask.
 * Round-trip requests go through a start picker and RoundTripCalculationDialog, whose result comes
 * back through onCalculationFinished and is opened as a route. Matchmaking updates arrive through
 * refresh between onStart and onStop and reload the controller.
 */
package app.favourites2;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.adapter.BaseRowAdapter;

import app.api.ExhibitorSync;
import app.api.IndexChangeListener;
import app.api.RouteMapManager;

import app.settings.AppLogger;
import app.common.FeatureFlags;

import app.data.MapNode;
import app.data.NodeByTypeQuery;
import app.data.StandQuery;

import app.dialog2.RoundTripCalculationDialog;

import app.favorites.ui.FavoritesHelpView;

import app.lecture.PrivateTalk;

import app.matchmaking.MatchmakingManager;
import app.matchmaking.Refreshable;

import app.model2.CursorRepository;
import app.model2.LoadMode;

import app.roundtrip.RouteNode;
import app.roundtrip.RoundTripCalculator;

import app.search2.SearchCallbacks;
import app.search2.ViewControllerFactory2;

import app.ui.list.EntityListFragment;

import app.util.ContactIntents;
import app.util.PermissionHelper;
import app.util.UriUtils;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.bauma16.R;

import symevex.person.PersonWithImage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Favourites list whose buttons, menu and click handling depend on the "type" query parameter of
 * uri. It receives round-trip results as CalculationListener and matchmaking updates as
 * Refreshable.
 */
public class FavouritesFragment extends EntityListFragment implements RoundTripCalculationDialog.CalculationListener, Refreshable {
	/**
	 * Bound to the looper of the thread that creates the fragment; refresh posts reloads through
	 * it.
	 */
	private Handler handler = new Handler();
	/**
	 * Set only for the companies type with round trips enabled; stays null otherwise, which
	 * onDataChanged checks before touching it.
	 */
	private Button roundTripButton;
	/**
	 * Created in addCustomViews; setEmptyText and getEmptyView dereference this and helpView, so
	 * both depend on addCustomViews having run.
	 */
	private TextView emptyView2;
	private FavoritesHelpView helpView;
	
	@Override
	protected SearchCallbacks createController(final Uri uri) throws Exception {
		return ViewControllerFactory2.getInstance().createController(uri, this);
	}

	/**
	 * Hides the header when the filtered list is empty and no search text is entered. The
	 * round-trip button is shown only when the list has rows and RouteMapManager has content for
	 * FAVOURITES.
	 */
	@Override
	public void onDataChanged() {
		super.onDataChanged();

		BaseRowAdapter adapter = getController().getSearchFilter();

		if (adapter == null || adapter.isEmpty()) {
			if (!getController().hasSearchText()) {
				headerView.setVisibility(View.GONE);
			}
		}
		if (roundTripButton != null) {
			adapter = getController().getSearchFilter();
			roundTripButton.setVisibility(adapter == null || adapter.isEmpty() || !RouteMapManager.getInstance()
					.hasContentFor(RouteMapManager.Mode.FAVOURITES) ? View.GONE : View.VISIBLE);
		}
	}
	
	/**
	 * Only the downloads type changes the export item, showing it when the list has at least one
	 * row. Other types leave it as the menu declares.
	 */
	@Override
	public void buildMenu(final Menu menu) {
		final MenuItem item = menu.findItem(R.id.fragment_favourites_export_menu);
		if (isDownloads()) {
			if (getListView().getAdapter() != null && getListView().getAdapter().getCount() > 0) {
				item.setVisible(true);
			} else {
				item.setVisible(false);
			}
		}
		super.buildMenu(menu);
	}

	
	/**
	 * Offers the nodes loaded by NodeByTypeQuery as start points, listed by name in the same order
	 * as nodes, so the tapped index which selects the matching MapNode. The chosen node and all
	 * stands form a RoundTripCalculator. When it reports useGreedy, a notice about the heuristic
	 * is shown first, and the calculation dialog opens only after OK. The result goes to listener.
	 */
	private static void showStartPicker(final FragmentActivity activity, final RoundTripCalculationDialog.CalculationListener listener) {
		final CursorRepository q = new NodeByTypeQuery(96);
		// Unchecked cast through the raw type: it assumes loadItems returns an ArrayList whose
		// elements are all MapNode.
		final ArrayList<MapNode> nodes = (ArrayList<MapNode>) (ArrayList) q.loadItems(LoadMode.LIST);
		final ArrayList<CharSequence> items = new ArrayList<CharSequence>();
		
		for(final MapNode n:nodes) {
			items.add(n.getName());
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getString(R.string.round_trip_select_start))
		.setItems(items.toArray(new CharSequence[items.size()]), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				final CursorRepository repo = new StandQuery();
				final RoundTripCalculator calculation = new RoundTripCalculator((List) repo.loadItems(LoadMode.LIST), nodes.get(which));
				final RoundTripCalculationDialog calcDialog = new RoundTripCalculationDialog();
				
				calcDialog.setRequest(calculation);
				calcDialog.setListener(listener);
                if(calculation.useGreedy()) {
        			
        			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        			builder.setTitle(activity.getString(R.string.round_trip))
        			.setMessage(activity.getString(R.string.round_trip_heuristic))
        			.setNegativeButton(activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							dialog.dismiss();
							calcDialog.show(activity.getFragmentManager(), "show");
						}
					});
        			builder.create().show();
                } else {
                    calcDialog.show(activity.getFragmentManager(), "show");
                }
			}
		}).setNegativeButton(activity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	@Override
	public boolean onMenuItem(final MenuItem item) {
		if (item.getItemId() == R.id.fragment_favourites_export_menu) {
			exportFavourites();
			return true;
		}
		return super.onMenuItem(item);
	}

	/**
	 * Removes any existing file at the calendar export path before starting. The ZipExportTask
	 * then shows its progress dialog with the share message and calls onFileReady when done.
	 */
	private void exportFavourites() {
		final File file = ExhibitorSync.getInstance().getIcsFile();
		if (file.exists()) {
			file.delete();
		}
		final ZipExportTask widgetTask = new ZipExportTask(getContext());
		widgetTask.setMessage(getString(R.string.share_zip_downloads));
		widgetTask.execute();
	}

	@Override
	public void showPermissionDenied(int requestCode) {
		Toast.makeText(getContext(), R.string.no_permission_private_talk, Toast.LENGTH_LONG).show();
	}

	/**
	 * Reached from onPermissionGranted with request code 2. A probe id of -1 means calendar
	 * insertion is unsupported, and only a toast is shown. Otherwise the id, as a decimal string,
	 * is recorded with the PrivateTalk state before the calendar editor for a one-hour entry
	 * starting now is opened.
	 */
	private void addCalendarEvent() {
		long startTimestamp = System.currentTimeMillis();
		// the new entry lasts one hour
		long endTimestamp = startTimestamp + 1000 * 60 * 60;
		long id = ExhibitorSync.getInstance().probeCalendarInsert();

		if (id != -1) {
			final Intent intent = ContactIntents.createCalendarIntent("", "", "", startTimestamp, endTimestamp, id);
			final String badgeIds = id + "";
			ExhibitorSync.getInstance().setStateAndNotify(badgeIds, PrivateTalk.class, "");
			// If no activity can take the intent or starting it throws, the user gets a toast and
			// the error is logged; the state set above is kept.
			try {
				startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(getContext(), R.string.calendar_access_failed, Toast.LENGTH_SHORT).show();
				AppLogger.error(e);
			}
		} else {
			Toast.makeText(getContext(), R.string.not_supported_feature_text, Toast.LENGTH_SHORT).show();
		}
	}

	private void reloadList() {
		getController().onReload();
	}

	/**
	 * These type checks call equals on the literal, so a uri without a "type" parameter makes each
	 * of them false instead of throwing.
	 */
	private boolean isBooks() {
		return "books".equals(uri.getQueryParameter("type"));
	}

	private boolean isCompanies() {
		return "companies".equals(uri.getQueryParameter("type"));
	}

	private boolean isDownloads() {
		return "downloads".equals(uri.getQueryParameter("type"));
	}

	private boolean isPersons() {
		return "persons".equals(uri.getQueryParameter("type"));
	}

	private boolean isLectures() {
		return "lectures".equals(uri.getQueryParameter("type"));
	}

	@SuppressLint("InflateParams")
	@Override
	protected void addCustomViews(final LayoutInflater inflater, final RelativeLayout mainView) {
		LinearLayout linearLayout = (LinearLayout) mainView.findViewById(R.id.linear_layout);
		if (isLectures()) {
			Button gotoAddTalk = (Button) inflater.inflate(R.layout.button_add_private_event, null);
			linearLayout.addView(gotoAddTalk);
			gotoAddTalk.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					PermissionHelper.requestCalendarPermissions(FavouritesFragment.this, 2,
							R.string.permission_desc_calendar);
				}
			});
			if (FeatureFlags.isPrivateEventButtonHidden()) {
				gotoAddTalk.setVisibility(View.GONE);
			} else {
				gotoAddTalk.setVisibility(View.VISIBLE);
			}
		}
		if (FeatureFlags.isPrivateContactEnabled() && isPersons()) {
			Button gotoAddContact = (Button) inflater.inflate(R.layout.button_add_private_contact, null);
			linearLayout.addView(gotoAddContact);
			gotoAddContact.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opens the "badge" mode uri through the fragment's listener.
					listener.openUri(UriUtils.modeUri("badge"));
				}
			});
			gotoAddContact.setVisibility(View.VISIBLE);
		}
        
        // The round-trip button starts hidden; onDataChanged decides its visibility once data is
        // loaded.
        if (isCompanies() && FeatureFlags.isRoundTripEnabled()) {
            Button calculateRoundTrip = (Button) inflater.inflate(R.layout.button_calculate_round_trip, null);
            calculateRoundTrip.setVisibility(View.GONE);
            linearLayout.addView(calculateRoundTrip);
            calculateRoundTrip.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
            		
            		// With a stored route, the user can recalculate from a new start point or show
            		// that route. Without one, the start picker opens directly.
            		if(RouteMapManager.getInstance().getOriginalRoute() != null) {
            			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            			builder.setTitle(getString(R.string.round_trip))
            			.setPositiveButton(R.string.round_trip_calculate, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								dialog.dismiss();
								showStartPicker(getActivity(), FavouritesFragment.this);
							}
						}).setNegativeButton(R.string.round_trip_show, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								dialog.dismiss();
								FavouritesFragment.this.showRoundTrip(RouteMapManager.getInstance().getOriginalRoute());
							}
						}).setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								dialog.dismiss();
							}
						});
            			builder.create().show();
            		} else {
            			FavouritesFragment.showStartPicker(getActivity(), FavouritesFragment.this);
            		}
            	}
            });
            
            this.roundTripButton = calculateRoundTrip;
        }

		// The help view sits below the button bar and the empty-list text is centred; both start
		// hidden until getEmptyView chooses one.
		helpView = new FavoritesHelpView(getActivity());
		helpView.setVisibility(View.GONE);
		helpView.setHelpText(uri);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.BELOW, linearLayout.getId());
		mainView.addView(helpView, layoutParams);

		emptyView2 = (TextView) inflater.inflate(R.layout.view_empty_list, null);
		emptyView2.setVisibility(View.GONE);
		layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// -1 is RelativeLayout.TRUE, the value that switches on a verb-only rule such as
		// CENTER_IN_PARENT.
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
		mainView.addView(emptyView2, layoutParams);

		if (isBooks()) {
			addFab(inflater, mainView, R.id.entity_list_container, new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					openIsbnSearch(v);
				}
			});
		}
	}

	/**
	 * The route becomes the working route and its first node's segment is opened as a bookmark
	 * titled with the round-trip string. The list must contain at least one node, since get(0)
	 * throws on an empty list.
	 */
	private void showRoundTrip(final ArrayList<RouteNode> route) {
		RouteMapManager.getInstance().setWorkingRoute(route);
		final RouteNode startNode = route.get(0);
		
		listener.openUri(UriUtils.bookmarkUri(startNode.getSegment().getId(), SymeVexCFApp.getInstance().getString(R.string.round_trip)));
	}

	@Override
	protected View createContentView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
			throws Exception {
		final View view = super.createContentView(inflater, container, savedInstanceState);
		if (isBooks()) {
			// Book rows get a transparent selector, so pressed rows show no highlight colour.
			listView.setSelector(R.color.transparent_color);
		}
		return view;
	}

	@Override
	public void onPermissionGranted(int requestCode) {
		// Code 2 is the request sent by the private-event button; any other code is left to the
		// superclass.
		if (requestCode == 2) {
			addCalendarEvent();
		} else {
			super.onPermissionGranted(requestCode);
		}
	}

	/**
	 * An empty query hides both empty-state views. A non-empty query only sets the text;
	 * getEmptyView decides what becomes visible.
	 */
	@Override
	protected void setEmptyText(String query) {
		if (query.isEmpty()) {
			emptyView2.setVisibility(View.GONE);
			helpView.setVisibility(View.GONE);
		} else {
			emptyView2.setText(query);
		}
	}

	@Override
	public int getLayoutId() {
		return R.menu.menu_fav_fragment;
	}

	/**
	 * The dialog is dismissed first in every case. Null shows a failure alert, an ArrayList is
	 * opened as the route, and an Exception is only logged with no message to the user. Any other
	 * result type is ignored.
	 */
	@Override
	public void onCalculationFinished(final RoundTripCalculationDialog dialog, final Object result) {
		dialog.dismiss();
		if(result == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setTitle(getString(R.string.round_trip))
			.setMessage(getString(R.string.round_trip_calculation_failed))
			.setNegativeButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		} else if(result instanceof ArrayList) {
			showRoundTrip((ArrayList<RouteNode>) result);
		} else if(result instanceof Exception) {
			AppLogger.error("Round-trip couldn't be calculated", (Exception) result);
		}
	}

	@Override
	public void refresh() {
		// The reload is posted instead of run inline, so it happens later on the handler's looper
		// thread whatever thread called refresh.
		handler.post(new Runnable() {
			@Override
			public void run() {
				reloadList();
			}
		});
		
	}
	@Override
	public void onStart() {
		super.onStart();
		// Must stay paired with the removal in onStop so the manager holds no reference to this
		// fragment after onStop.
		MatchmakingManager.getInstance().addAppointmentListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		MatchmakingManager.getInstance().removeAppointmentListener(this);
	}

	@Override
	public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
		if (isLectures()) {
			if (getListView().getAdapter().getItem(position) instanceof PrivateTalk) {
				ContactIntents.openPrivateTalk(this, (PrivateTalk) getListView().getAdapter().getItem(position));
			} else {
				super.onItemClick(adapterView, view, position, id);
			}
		} else if (isPersons()) {
			if (getListView().getAdapter().getItem(position) instanceof PersonWithImage) {
				ContactIntents.openPerson(this, (PersonWithImage) getListView().getAdapter().getItem(position));
			} else {
				super.onItemClick(adapterView, view, position, id);
			}
		} else {
			super.onItemClick(adapterView, view, position, id);
		}
	}

	private void openIsbnSearch(View view) {
		listener.openUri(UriUtils.modeUri("isbn"));
	}

	/**
	 * Search text selects the centred empty text; otherwise the help view is used. The chosen view
	 * is made visible, but the other one is not hidden here.
	 */
	@Override
	protected View getEmptyView() {
		if (getController().hasSearchText()) {
			emptyView2.setVisibility(View.VISIBLE);
			return emptyView2;
		}
		helpView.setVisibility(View.VISIBLE);
		return helpView;
	}

	/**
	 * Inner class, so it uses the fragment for the activity, strings and sharing when the export
	 * finishes.
	 */
	private final class ZipExportTask extends ExportTask {
		ZipExportTask(final Context context) {
			super(context);
		}

		@Override
		File createFile(final IndexChangeListener listener) {
			// The listener argument is the same task object, because ExportTask.doInBackground
			// passes itself; passing this reports export progress to the dialog.
			return ExhibitorSync.getInstance().exportFile(this);
		}

		@Override
		void onFileReady(final File result) {
			// A null file means there was nothing to export, and only a toast is shown. Otherwise
			// the file is shared under the title "<downloads text> <app name>".
			if (result == null) {
				Toast.makeText(getActivity(), getString(R.string.favourites_export_zip_no_data), Toast.LENGTH_SHORT).show();
			} else {
				final String title = getString(R.string.downloads_text) + " " + SymeVexCFApp.getInstance().getString(R.string.app_name);
				ContactIntents.shareFile(FavouritesFragment.this, result, "", title);
			}
		}
	}

}
