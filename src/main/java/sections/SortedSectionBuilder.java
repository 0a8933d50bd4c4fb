/*
 * Builder whose sections each carry their own optional listener. Sort mode and labeler are
 * validated when a section is added, with a checked exception, and the add methods return the
 * builder so calls can be chained.
 */
package sections;

import d6.ObjectFactory;
import d6.StandardFactory;
import app.model2.ItemRepository;
import app.ordering.SortOrder;

import java.util.List;

public class SortedSectionBuilder extends SectionBuilderBase {

	public SortedSectionBuilder(boolean groupByType, ObjectFactory adapterFactory) {
		super(groupByType, adapterFactory);
	}

	@Override
	protected void notifyItemsBuilt(BuildState buildState) {
		// Each section's listener receives the full row list, not just its own rows; in the same
		// way, every listener is given the whole section list on preparation.
		if (sections != null) {
			for (SortSection section : sections) {
				if (section.getListener() != null) {
					section.getListener().onItemsReady(buildState.items);
				}
			}
		}
	}

	@Override
	protected void notifySectionsBuilt(List<SortSection> sections) {
		if (sections != null) {
			for (SortSection section : sections) {
				if (section.getListener() != null) {
					section.getListener().onSectionsPrepared(sections);
				}
			}
		}
	}

	@Override
	protected void notifySectionItems(SortSection section) {
		if (section.getListener() != null) {
			section.getListener().onSectionItemsReady(section.getSource(), section.getItems());
		}
	}

	public SortedSectionBuilder addSectionWithLimit(ItemRepository source, SortOrder sortMode, Integer limit, SectionListener listener, SectionLabeler labeler) throws Exception {
		if (!isSortModeSupported(source.getEntityClass(), sortMode)) {
			throw new Exception("Sortmode " + sortMode.toString() + " can't be applied to " + source.getEntityClass().toString());
		}
		if (sortMode == SortOrder.CUSTOM && labeler == null) {
			throw new Exception("Custom section provider must be defined in order to use custom sorting");
		}

		sections.add(new SortSection(source, sortMode, limit, listener, labeler));
		// Every class the source reports is recorded, not only its entity class; the set feeds the
		// type-header check and the starting header count.
		for (Class sectionClass : source.getClasses()) {
			sectionClasses.add(sectionClass);
		}
		return this;
	}

	public SortedSectionBuilder(boolean groupByType) {
		this(groupByType, new StandardFactory());
	}

	/**
	 * A true limit flag selects DEFAULT_LIMIT, while false selects UNSET_LIMIT, which turns off
	 * in-section headers.
	 */
	public SortedSectionBuilder addSectionWithListener(ItemRepository source, SortOrder sortMode, boolean limit, SectionListener listener) throws Exception {
		return addSectionWithLimit(source, sortMode, limit ? DEFAULT_LIMIT : UNSET_LIMIT, listener, null);
	}

	public SortedSectionBuilder addSection(ItemRepository source, SortOrder sortMode, boolean limit) throws Exception {
		return addSectionWithLimit(source, sortMode, limit ? DEFAULT_LIMIT : UNSET_LIMIT, null, null);
	}
}
