/*
 * Shows settings as pages in a ViewPager under a tab strip. The general page is always present,
 * and the favourites page is added when the activity has an HTML favourites tab. The inner adapter
 * creates each page on demand and passes this fragment to it as host. A page action of 1 leads to
 * requestShowId(27), which onCreateDialog answers with the reminder settings dialog, and a
 * settingsPage=fav query parameter opens the favourites page directly.
 */
package app.settings2;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.bauma16.R;

import java.util.ArrayList;
import java.util.Arrays;

import app.dialog.ReminderSettingsDialog;

import app.util.FontUtils;

public final class SettingsFragment extends app.ui2.BaseWebFragment implements SettingsHost {

	/**
	 * Page types 0 (general) and 1 (favourites), used when favourites are available.
	 */
	private static final Integer[] DEFAULT_PAGE_TYPES = { 0, 1 };
	private ViewPager pager;
	private PagerTabStrip titleStrip;

	@Override
	public int getLayoutId() {
		return 0;
	}

	@Override
	public boolean allowsShow() {
		return false;
	}

	protected boolean isReady() {
		return false;
	}

	protected boolean requiresLogin() {
		return false;
	}

	protected View createContentView(LayoutInflater li, ViewGroup vg, Bundle bundle) {
		View view = li.inflate(R.layout.fragment_settings, vg, false);
		pager = (ViewPager) view.findViewById(R.id.fragment_settings_pager);
		titleStrip = (PagerTabStrip) view.findViewById(R.id.fragment_settings_pager_title_strip);
		titleStrip.setTextSpacing(60);

		// tab strip uses a darker shade of the primary color
		int bg = getActivity().getResources().getColor(R.color.primary_color);
		float[] hsv = new float[3];
		Color.colorToHSV(bg, hsv);
		// Scales brightness to 80 percent, e.g. a value of 0.5 becomes 0.4, so the strip is a
		// darker shade of the primary color.
		hsv[2] = Math.min(1, 0.8f * hsv[2]);

		bg = Color.HSVToColor(hsv);
		titleStrip.setBackgroundColor(bg);
		titleStrip.setTabIndicatorColor(Color.WHITE);
		titleStrip.setDrawFullUnderline(true);
		pager.setAdapter(new SettingsPagerAdapter(this));

		// Type 1 is in the list only when the list is {0, 1}, where it sits at index 1, so this
		// check also guarantees that index 1 is the favourites page.
		if (uri != null && "fav".equals(uri.getQueryParameter("settingsPage")) && ((SettingsPagerAdapter) pager.getAdapter()).pageTypes.contains(Integer.valueOf(1))) {
			pager.setCurrentItem(1);
		}

		// Falls back to the settings string only when no title was supplied.
		if (title == null) {
			title = getString(R.string.settings_text);
		}

		return view;
	}

	public void buildMenu(Menu menu) {
	}

	public void onPageAction(View v, int action) {
		if (action == 1) {
			requestShowId(27);
		}
	}

	public Dialog onCreateDialog(int id, Bundle params) {
		// Id 27 is the one requested in onPageAction; other ids go to the base class.
		if (id == 27) {
			return new ReminderSettingsDialog(getActivity());
		}
		return super.onCreateDialog(id, params);
	}

	private final class SettingsPagerAdapter extends PagerAdapter {

		final SettingsFragment fragment;
		ArrayList<Integer> pageTypes;

		public SettingsPagerAdapter(SettingsFragment settingsfragment) {
			fragment = settingsfragment;
			pageTypes = new ArrayList<Integer>();
			// The activity must be an EgcfFragmentActivity for this cast; its HTML favourites tab
			// decides whether the favourites page is offered.
			boolean hasFav = ((EgcfFragmentActivity) settingsfragment.getActivity()).hasTab(app.model3.TileItem.TileType.HTML_FAVORITES);
			
			if (!hasFav) {
				pageTypes.add(Integer.valueOf(0));
			} else {
				pageTypes.addAll(Arrays.asList(DEFAULT_PAGE_TYPES));
			}
		}

		@Override
		public int getCount() {
			return pageTypes.size();
		}

		/**
		 * Any type other than 0 or 1 throws, so pageTypes may only hold those values; setHost runs
		 * before the page is returned, so its host is in place before the user can act.
		 */
		private View createPage(int pageType) {
			ViewGroup view = null;
			SettingsPage settingspage = null;
			switch (pageType) {
			case 0:
				view = new CommonSettingsView(fragment.getActivity());
				settingspage = (SettingsPage) view;
				break;

			case 1:
				view = new FavoritesSettingsView(fragment.getActivity());
				settingspage = (SettingsPage) view;
				break;

			default:
				break;
			}
			if (view == null) {
				throw new RuntimeException("Undefined settings page class " + Integer.toString(pageType));
			} else {
				settingspage.setHost(fragment);
				return view;
			}
		}

		/**
		 * Unknown types leave resId at -1 and yield an empty title.
		 */
		private String titleFor(int pageType) {

			int resId = -1;
			
			switch (pageType) {

			case 0:
				resId = R.string.settings_page_common;
				break;

			case 1:
				resId = R.string.favorites_text;
				break;
			}
			
			String title = ""; 
			if (resId > 0) {
				title = SymeVexCFApp.getInstance().getString(resId);
			}
			
			return title;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View child = createPage(pageTypes.get(position).intValue());
			container.addView(child);

			FontUtils.applyFont(child);

			return child;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object obj) {
			container.removeView((View) obj);
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			// Pages are the views themselves, so matching the object returned by instantiateItem
			// is enough.
			return view.equals(obj);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titleFor(pageTypes.get(position).intValue());
		}

	}

}
