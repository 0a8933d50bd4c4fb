/*
 * One section of a build. It holds the source to load from, the sort and grouping mode, and the
 * minimum size for group headers. It also holds an optional listener and labeler, plus the items
 * loaded by the last build.
 */
package sections;

import app.model2.Item;
import app.model2.ItemRepository;
import app.ordering.SortOrder;

import java.util.ArrayList;
import java.util.List;

public final class SortSection {
	private ItemRepository source;
	private SortOrder sortMode;
	private Integer limit;
	/**
	 * Null until the builder loads the source; sorting then reorders this list in place.
	 */
	protected ArrayList<Item> items;
	private SectionListener listener;

	private SectionLabeler labeler;

	public SortSection(ItemRepository source, SortOrder sortMode, Integer limit, SectionListener listener, SectionLabeler labeler) {
		this.source = source;
		this.sortMode = sortMode;
		this.limit = limit;
		this.items = null;
		this.listener = listener;
		this.labeler = labeler;
	}

	public SortSection(ItemRepository source) {
		this(source, SortOrder.NONE, SectionBuilderBase.UNSET_LIMIT, null, null);
	}

	/**
	 * The copy shares source, mode, limit and labeler, but starts with no items and no listener.
	 */
	public SortSection copy() {
		return new SortSection(this.source, this.sortMode, this.limit, null, this.labeler);
	}

	public SectionListener getListener() {
		return listener;
	}

	public Integer getLimit() {
		return limit;
	}

	public ItemRepository getSource() {
		return source;
	}

	public List<Item> getItems() {
		return items;
	}

	public SectionLabeler getLabeler() {
		return labeler;
	}

	public SortOrder getSortMode() {
		return sortMode;
	}

	public void setLimit(Integer limit) {
		this.limit = limit;
	}

	protected void setItems(ArrayList<Item> items) {
		this.items = items;
	}

	public void setLabeler(SectionLabeler labeler) {
		this.labeler = labeler;
	}

	public void setSortMode(SortOrder sortMode) {
		this.sortMode = sortMode;
	}
}
