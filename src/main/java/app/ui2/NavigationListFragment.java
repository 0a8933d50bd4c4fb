/*
 * Entity list used for navigation that remembers and restores one selected entity. The selection
 * is kept as a JSON array [id, list uri] in recoveryData, saved under "entityRecoveryData" and
 * restored in createContentView. When the list finishes loading, onNavigationFinished looks up the
 * recovered item and applies the navigation state from setNavigationState through
 * highlightCurrent. It then selects the entity in the search filter and notifies the
 * NavigationListener. Item clicks clear old highlights, mark and save the clicked item, and
 * forward it to the listener.
 */
package app.ui2;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import app.api.RouteMapManager;
import app.exhibitor.Company;
import app.model2.BaseItem;
import app.ui.list.EntityListFragment;

import org.json.JSONArray;

public class NavigationListFragment extends EntityListFragment {

	/**
	 * Navigation target whose place (and optional poi) determines which row highlightCurrent
	 * selects.
	 */
	private RouteMapManager.NavPoint pendingState;

	private BaseItem selectedEntity;
	private String recoveryData;
	/**
	 * False until the list has loaded. It gates clearing the selection, highlighting and
	 * invalidation in onResume.
	 */
	private boolean adapterReady;

	private NavigationListener navigationListener;

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) throws Exception {
		restoreRecoveryData(savedInstanceState);
		return super.createContentView(inflater, container, savedInstanceState);
	}

	private void restoreRecoveryData(Bundle savedInstanceState) {
		// A read failure just leaves recoveryData unchanged.
		if (savedInstanceState != null && savedInstanceState.containsKey("entityRecoveryData")) {
			try {
				recoveryData = savedInstanceState.getString("entityRecoveryData");
			} catch (Exception e) {
			}
		}
	}

    // recovery data is a JSON array of [entity id, list uri]
    private String readRecoveryEntity() {

        if (recoveryData != null) {

            try {
                JSONArray jsonData = new JSONArray(recoveryData);
                if (getUri() != null && jsonData.length()==2 && jsonData.getString(1).equalsIgnoreCase(getUri().toString())) {
                    return jsonData.getString(0);
                }
            } catch (Exception e) {
            }
        }
        return null;
    }

    public void saveSelection(BaseItem item) {
		selectedEntity = item;

		// A null item keeps the previous recoveryData.
		if (selectedEntity != null) {
			JSONArray jsonData = new JSONArray()
					.put(selectedEntity.getId())
					.put(getUri());
			recoveryData = jsonData.toString();
		}
	}

    @Override
    public void onNavigationFinished() {
        super.onNavigationFinished();

        adapterReady = true;

        if (recoveryData!=null) {
            String recoveryId = readRecoveryEntity();
            // The id may be null when the saved uri does not match; if no BaseItem is found, the
            // earlier selection stays.
            Object recoveryEntity =  getController().getSearchFilter().findItemById(recoveryId);
            if ((recoveryEntity instanceof BaseItem)) {
                selectedEntity = (BaseItem) recoveryEntity;
            }
        }

        // Runs after recovery, so a matching navigation state overrides the recovered selection.
        highlightCurrent();

        // The rows are redrawn only when selectItem returns true.
        if (getController().getSearchFilter().selectItem(selectedEntity)) {
            getListView().invalidateViews();
        }

        if (navigationListener != null) {
            navigationListener.onSelectionRestored(this, selectedEntity);
        }
    }

    @Override
	public void onResume() {
		super.onResume();

		if (adapterReady) {
			getListView().invalidateViews();
		}
	}

    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString("entityRecoveryData", recoveryData);
	}

    @Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        try {

			// This also discards recoveryData before the new selection is saved.
			clearHighlights();

			Object selectedListItem = getController().getSearchFilter().getItem(position);
			if (selectedListItem instanceof BaseItem) {
				((BaseItem)selectedListItem).setChecked(true);
				saveSelection(((BaseItem) selectedListItem));
			}

			if (navigationListener != null) {
				navigationListener.onItemSelected(this, position, getController().getSearchFilter().getItem(position));
			}

			getListView().invalidateViews();

		} catch (Exception e) {
			e.printStackTrace();
			Log.e("NavigationDialog", "error item click: " + e.getMessage());
		}
	}

    protected void highlightCurrent() {

        if (adapterReady && pendingState != null && pendingState.getPlace()!=null && pendingState.getPlace().getId() != null) {

            int selectedPosition = 0;

            // Rows are scanned in order and the first match wins. A match is a Company with the
            // poi's id at the place's stand, then any Company at that stand, then a BaseItem whose
            // id equals the place id.
            if (getController().getSearchFilter().getCount() > 0) {
                BaseItem poi = pendingState.getPoi();
                BaseItem place = pendingState.getPlace();

				int position = 0;

                while (true) {

                    Object item = getController().getSearchFilter().getItem(position);

                    if (item instanceof Company && poi != null && poi instanceof Company &&
                            poi.getId().compareTo(((Company)item).getId())==0 && place.getId().compareTo(((Company)item).getStandId()) == 0) {
                        selectedEntity = (BaseItem)item;
                        selectedPosition = position;
                        break;

                    } else if (item instanceof Company && place.getId().compareTo(((Company)item).getStandId()) == 0) {
                        selectedEntity = (BaseItem)item;
                        selectedPosition = position;
                        break;

                    } else if (item instanceof BaseItem && place.getId().compareTo(((BaseItem)item).getId()) == 0) {
                        selectedEntity = (BaseItem)item;
                        selectedPosition = position;
                        break;
                    }

					// Scans positions 0 to count-1: with 3 rows it checks 0, 1 and 2, and the test
					// 2 >= 2 then ends the loop.
					if (position++ >= getController().getSearchFilter().getCount() - 1) {
						break;
					}
                }

                // If nothing matched but an entity was already selected, selectedPosition is still
                // 0, so the list jumps to the top.
                if (selectedEntity != null) {
                    getListView().setSelection(selectedPosition);
                }
            }
        }
    }

	public synchronized void clearHighlights() {

		try {

			// Before the list has loaded there is no filter selection to clear, but recoveryData
			// is still dropped.
			if (adapterReady) {
				getController().getSearchFilter().clearSelection();
			}
			recoveryData = null;

		} catch (Exception e) {
			Log.e("NavigationDialog", "error while disabling highlights: " + e.getMessage());
		}
	}

	public void setNavigationState(RouteMapManager.NavPoint pendingState) {
		// Applied at once if the list has loaded; otherwise onNavigationFinished applies it later.
		this.pendingState = pendingState;
        this.highlightCurrent();
    }

	public void setNavigationListener(NavigationListener navigationListener) {
		this.navigationListener = navigationListener;
	}

	public interface NavigationListener {
        void onSelectionRestored(Fragment fragment, BaseItem baseItem);
        void onItemSelected(Fragment fragment, int i, Object item);
    }
}
