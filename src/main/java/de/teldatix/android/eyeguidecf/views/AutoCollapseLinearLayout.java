/*
 * Frame holding a LinearLayout of content plus a toggle button. Once there are more counted
 * children than maxVisibleChildren, the list collapses and the button offers to show more or less.
 * Views added with addHiddenView go into the same list but are left out of the count.
 * updateVisibility runs after inflation, on setState and on toggle, not when views are added, so
 * callers that add views later must call setState to refresh.
 */
package de.teldatix.android.eyeguidecf.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.teldatix.android.eyeguidecf.bauma16.R;

import app.settings.AppSettings;

import java.util.ArrayList;

public class AutoCollapseLinearLayout extends FrameLayout {
	private LinearLayout content;

	private boolean expanded = false;

	/**
	 * Shared by every instance and overwritten from settings by each new one; -1 means no limit.
	 */
	public static int maxVisibleChildren = -1;

	private TextView toggleButton;
	private ToggleListener toggleListener;
	private ArrayList<View> hiddenViews;

	public AutoCollapseLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void updateVisibility() {
		if (maxVisibleChildren == -1 || getRelevantChildCount() <= maxVisibleChildren) {
			toggleButton.setVisibility(GONE);
			showAllChildren();
		} else {
			if (expanded) {
				showAllChildren();
				toggleButton.setVisibility(VISIBLE);
				toggleButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.navbarup, 0);
				toggleButton.setText(R.string.show_less);
			} else {
				collapseChildren();
				toggleButton.setVisibility(VISIBLE);
				toggleButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.navbardown, 0);
				// The count is counted children minus the limit plus one, matching how many
				// collapseChildren hides: 5 children with a limit of 3 gives 3.
				toggleButton.setText(getContext().getString(R.string.show_more, getRelevantChildCount() - maxVisibleChildren + 1));
			}
		}
	}

	private void initView(Context context) {
		maxVisibleChildren = AppSettings.getCategoryListMaxCount();

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.view_auto_collapse_linear_layout, this, true);

		content = (LinearLayout) view.findViewById(R.id.content);
		toggleButton = (TextView) view.findViewById(R.id.toggle_btn);

		toggleButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				toggle();
			}
		});
	}

	private void showAllChildren() {
		for (int i = 0; i < content.getChildCount(); i++) {
			content.getChildAt(i).setVisibility(VISIBLE);
		}
	}

	/**
	 * A child is hidden once the running count of counted children reaches the limit, so the limit
	 * minus one counted children stay visible. Hidden-list views add nothing to the count but
	 * still turn GONE once the threshold is reached.
	 */
	private void collapseChildren() {
		int relevantCount = 0;
		for (int i = 0; i < content.getChildCount(); i++) {
			if (hiddenViews == null || !hiddenViews.contains(content.getChildAt(i))) {
				relevantCount++;
			}
			if (relevantCount >= maxVisibleChildren) {
				content.getChildAt(i).setVisibility(GONE);

			} else {
				content.getChildAt(i).setVisibility(VISIBLE);
			}

			content.getChildAt(i).requestLayout();
		}
	}

	private int getRelevantChildCount() {
		if (hiddenViews != null) {
			return content.getChildCount() - hiddenViews.size();
		} else {
			return content.getChildCount();
		}
	}

	/**
	 * toggleListener is called without a null check, so a listener must be set before the button
	 * can be tapped.
	 */
	private void toggle() {
		expanded = !expanded;
		toggleListener.onToggle(expanded);

		if (!expanded) {
			collapseChildren();
		} else {
			showAllChildren();
		}

		updateVisibility();
	}

	public void addHiddenView(View view) {
		if (hiddenViews == null) {
			hiddenViews = new ArrayList<>();
		}
		hiddenViews.add(view);
		addContentView(view);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		updateVisibility();
	}

	public void setState(boolean expanded) {
		this.expanded = expanded;

		updateVisibility();
	}

	public void addContentView(View view) {
		content.addView(view);
	}

	public void setToggleListener(ToggleListener listener) {
		toggleListener = listener;
	}

	public interface ToggleListener {
		void onToggle(boolean expanded);
	}
}
