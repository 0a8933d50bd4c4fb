/*
 * Web page screen that, when the uri has slides=1, pushes upcoming talks into the loaded page
 * through JavaScript calls. This happens once the page finishes loading and again on every resume.
 */
package app.ui2;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import app.lecture.Talk;
import app.lecture.TalkDateFilter;
import app.lecture.TalkProvider;
import app.lecture.TalksByThemeQuery;
import app.model2.Item;
import app.model2.LoadMode;
import app.util.AppUtils;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;

public class SlidesFragment extends WebLoadingFragment {
	/**
	 * True only for the exact query value "1"; set in createContentView.
	 */
	private boolean slidesEnabled = false;
	private String slidesTheme = null;
	private boolean slidesLoaded = false;
	/**
	 * Start date of the session group last pushed, used to skip repeating the same group.
	 */
	private Date lastSlideDate = null;

	@Override
	protected void onPageFinished(WebView view) {
		slidesLoaded = true;
		if (slidesEnabled) {
			showSlides();
		}
		super.onPageFinished(view);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (slidesEnabled && slidesLoaded) {
			showSlides();
		}
	}

	/**
	 * Uses talks of the given theme when slidesTheme is set, and all talks otherwise. Only
	 * top-level talks without flag bit 2 that start after now are kept. Every item is cast to
	 * Talk.
	 */
	private void showSlides() {
		TalkProvider provider = null;
		if (!TextUtils.isEmpty(slidesTheme)) {
			provider = new TalksByThemeQuery(slidesTheme);
		} else {
			provider = new TalkProvider();
		}
		TalkDateFilter filter = new TalkDateFilter(null, TalkDateFilter.FilterMode.MODE_UPCOMING, provider, null);
		ArrayList<Item> items = filter.loadItems(LoadMode.DETAIL);
		ArrayList<Talk> talks = new ArrayList<Talk>();
		Date now = new Date();
		for (Item t : items) {
			Talk talk = (Talk) t;
			if (!talk.hasParent() && !talk.hasFlagBit2() && talk.getStartDate().after(now)) {
				talks.add(talk);
			}
		}

		if (talks.size() > 0) {
			Date sessionDate = null;
			// only the sessions sharing the first upcoming start date are shown
			for (Talk t : talks) {
				// Talks are added until the start date changes: with dates 10:00, 10:00, 11:00,
				// only the first two are added. If the first date equals lastSlideDate, nothing is
				// cleared or re-added, but showSlides is still called.
				if (sessionDate != null && !sessionDate.equals(t.getStartDate())) {
					break;
				} else if (sessionDate == null) {
					sessionDate = t.getStartDate();
					if (lastSlideDate == null || !lastSlideDate.equals(sessionDate)) {
						lastSlideDate = sessionDate;
						webView.loadUrl("javascript: clearSlides();");
					} else {
						break;
					}
				}
				String dateTime = AppUtils.formatDateRange(t.getStartDate(), t.getEndDate(), false);

				webView.loadUrl(String.format("javascript: addSession(%s, %s, %s, %s, %s);", StringUtils.quoteJs(t.getId()),
						StringUtils.quoteJs(t.getTalkCategory()), StringUtils.quoteJs(t.getTitle()), StringUtils.quoteJs(dateTime),
						StringUtils.quoteJs(t.getDisplayLocation())));
			}
			webView.loadUrl("javascript: showSlides();");
		} else {
			webView.loadUrl("javascript: hideSlides();");
		}
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.createContentView(inflater, container, savedInstanceState);
		// Requires a non-null uri, which exists only when arguments were supplied.
		slidesEnabled = uri.getQueryParameter("slides")!=null && uri.getQueryParameter("slides").equals("1");
		slidesTheme = uri.getQueryParameter("slidesTheme");
		return view;
	}

}
