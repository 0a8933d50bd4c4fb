/*
 * Builder that reports every build step to one shared listener; sections are added as plain
 * sources and are only checked when a build runs.
 */
package sections;

import d6.ObjectFactory;
import d6.StandardFactory;
import app.model2.ItemRepository;
import app.ordering.SortOrder;

import java.util.List;

public final class SimpleSectionBuilder extends SectionBuilderBase {

	final SectionListener listener;

	public SimpleSectionBuilder(boolean groupByType, SectionListener listener, ObjectFactory adapterFactory) {
		super(groupByType, adapterFactory);
		this.listener = listener;
	}

	public SimpleSectionBuilder(boolean groupByType, SectionListener listener) {
		this(groupByType, listener, new StandardFactory());
	}

	@Override
	protected void notifyItemsBuilt(BuildState buildState) {
		listener.onItemsReady(buildState.items);
	}

	/**
	 * Validation happens at build time: an unsupported sort mode, or CUSTOM without a labeler,
	 * throws. Each entity class is collected here, before addGroupHeaders counts headers.
	 */
	@Override
	protected void notifySectionsBuilt(List<SortSection> sections) {
		listener.onSectionsPrepared(sections);
		for (SortSection section : sections) {
			// check if sortmode is supported
			if (!isSortModeSupported(section.getSource().getEntityClass(), section.getSortMode())) {
				throw new RuntimeException("Sortmode " + section.getSortMode().toString() + " can't be applied to " + section.getSource().getEntityClass().toString());
			}
			if (section.getSortMode() == SortOrder.CUSTOM && section.getLabeler() == null) {
				throw new RuntimeException("Custom section provider must be defined in order to use custom sorting");
			}
			sectionClasses.add(section.getSource().getEntityClass());
		}
	}

	@Override
	protected void notifySectionItems(SortSection section) {
		listener.onSectionItemsReady(section.getSource(), section.getItems());
	}

	/**
	 * New sections use sort mode NONE, the unset limit and no labeler, so they get no in-section
	 * headers.
	 */
	public void addSection(ItemRepository source) {
		sections.add(new SortSection(source));
	}
}
