/*
 * Pages through a list of link requests, creating a list fragment for each page and tracking the
 * created fragments by position through weak references. One selected item is shared across all
 * pages. A selection in one navigation list clears the highlights in the others and is reported to
 * a PlanSelectionListener, and each instantiated page is handed the current selection.
 */
package app.ui;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.link.LinkRequest;
import app.model2.BaseItem;
import app.ui2.NavigationListFragment;
import app.util.FragmentRouter;
import de.teldatix.android.eyeguidecf.SymeVexCFApp;

import java.lang.ref.WeakReference;
import java.util.List;

public class PlanPagerAdapter extends FragmentStatePagerAdapter implements
		NavigationListFragment.NavigationListener {

	public interface PlanSelectionListener {
		public void onPageSelected(PlanPagerAdapter adapter, int position, BaseItem item);
		public void onPageLoaded(PlanPagerAdapter adapter, int position, BaseItem item);
	}

	/**
	 * Keyed by page position and filled in instantiateItem; weak references let destroyed
	 * fragments be collected.
	 */
	private SparseArray<WeakReference<Fragment>> fragments;
	private List<LinkRequest> items;
	private BaseItem selection;
	private PlanSelectionListener listener;

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	public PlanPagerAdapter(FragmentManager fm, List<LinkRequest> items) {
		// Behavior flag 1 lets only the current page's fragment reach the resumed state.
		super(fm, 1);
		this.items = items;
		this.fragments = new SparseArray<>();
	}

	@Override
	public void onItemSelected(Fragment f, int position, Object selection) {
		if (selection instanceof BaseItem && f instanceof NavigationListFragment) {
			this.selection = (BaseItem) selection;

			// Clears the highlights in the other tracked navigation lists, so only the fragment
			// that reported the selection shows it.
			for (int i = 0; i < fragments.size(); i++) {
				Fragment otherF = fragments.get(i).get();
				if (otherF != f && otherF instanceof NavigationListFragment) {
					NavigationListFragment navigationF = ((NavigationListFragment) otherF);

					navigationF.clearHighlights();
				}
			}

			if (listener != null) {
				listener.onPageSelected(this, position, this.selection);
			}
		}
	}

	@Override
	public void onSelectionRestored(Fragment f, BaseItem selection) {
		// The position stays 0 when nothing was restored. Otherwise it is the fragment's tracked
		// position, or -1 if the fragment is not tracked.
		int position = 0;
		if (selection != null) {
			this.selection = selection;
			position = indexOfFragment(f);
		}

		if (listener != null) {
			listener.onPageLoaded(this, position, selection);
		}
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The superclass may return a fragment restored from saved state instead of calling
		// getItem. For that reason the listener, selection and navigation state are wired here on
		// every call.
		Fragment f = (Fragment) super.instantiateItem(container, position);

		fragments.put(position, new WeakReference<>(f));

		if (f instanceof NavigationListFragment) {
			NavigationListFragment navigationF = ((NavigationListFragment) f);

			navigationF.setNavigationListener(this);
			navigationF.saveSelection(selection);
			navigationF.setNavigationState(items.get(position).getListener());
		}

		return f;
	}

	@Override
	public Fragment getItem(int position) {
		LinkRequest item = items.get(position);

		// Builds the fragment through the router from the item's URI, wrapped in the app.util
		// LinkRequest type rather than the app.link type held in the list.
		return FragmentRouter.createListFragmentFor(new app.util.LinkRequest(item.getUri(), null));
	}

	/**
	 * Prefers the explicit label, then the string resource named by a non-zero id, and otherwise
	 * falls back to the position as text, such as "2".
	 */
	protected String pageTitle(int position) {
		LinkRequest item = items.get(position);

		if (item.getLabel() != null) {
			return item.getLabel();
		} else if (item.getId() != 0) {
			return SymeVexCFApp.getInstance().getString(item.getId());
		} else
			return String.valueOf(position);
	}

	public int indexOfFragment(Fragment fragment) {
		for (int i = 0; i < fragments.size(); i++) {
			if (fragment == fragments.get(i).get()) {
				return i;
			}
		}

		return -1;
	}

	public PlanPagerAdapter setListener(PlanSelectionListener listener) {
		this.listener = listener;
		return this;
	}

	public void setSelection(BaseItem selection) {
		this.selection = selection;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return pageTitle(position);
	}

	public BaseItem getSelection() {
		return this.selection;
	}

}
