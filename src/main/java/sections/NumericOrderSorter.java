/*
 * Extends the title sort for company sections. A company can add a second entry through
 * withCleanSortOrder, so it can appear at a second place in the title order. After sorting,
 * neighbouring entries that share an id are collapsed to the first one.
 */
package sections;

import app.exhibitor.Company;
import app.exhibitor.FirmListQuery;
import app.model2.BaseItem;
import app.model2.Item;
import app.ordering.SortOrder;

import java.util.ArrayList;

public class NumericOrderSorter extends SortedSectionBuilder {

	public NumericOrderSorter(boolean groupByType) {
		super(groupByType);
	}

	@Override
	protected void sort(ArrayList<Item> items, SortSection section) {
		SortOrder sortMode = section.getSortMode();

		boolean mergeMultipleBooths = false;
		switch (sortMode) {
			case S_ORDER_NUMERICS_FIRST:
			case S_ORDER_NUMERICS_LAST:
				if (section.getSource().getEntityClass() == Company.class && (!(section.getSource() instanceof FirmListQuery) || !((FirmListQuery) section.getSource()).hasStandIds())) {
					ArrayList<Item> extras = new ArrayList<>();
					for (int i = 0; i < items.size(); i++) {
						Company extra = ((Company) items.get(i)).withCleanSortOrder();
						if (extra != null) {
							extras.add(extra);
						}
					}
					// Extras are only appended when at least one company, but not every company,
					// produced one. For example, 2 extras for 5 companies gives 7 entries to sort,
					// while 5 extras for 5 companies adds none.
					if (!extras.isEmpty() && extras.size() < items.size()) {
						items.addAll(extras);
						mergeMultipleBooths = true;
					}
				}
			default:
				break;
		}
		super.sort(items, section);

		if (mergeMultipleBooths) {
			// Drop consecutive entries with the same id
			String lastId = null;
			// Only neighbours are merged: [A, A', B] becomes [A, B], but [A, B, A'] keeps both A
			// entries. The index steps back after a removal so the element that shifted into place
			// is checked too.
			for (int i = 0; i < items.size(); i++) {
				BaseItem company = (Company) items.get(i);
				if (lastId != null && company.getId().equals(lastId)) {
					items.remove(i);
					i--;
				} else {
					lastId = company.getId();
				}
			}
		}
	}
}
