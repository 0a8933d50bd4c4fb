/*
 * Turns item sections into one flat row list with header rows for a row adapter. createAdapter
 * loads each section from its source and calls the subclass hooks. addGroupHeaders then handles
 * each section in turn: it may write a type header, sorts the items in place and inserts group
 * headers. Rows, labels and header positions go into a BuildState, which buildAdapter hands to the
 * adapter factory. With caching on, the first BuildState is reused, and createFilteredAdapter
 * builds a separate state from filtered copies of the cached items.
 */
package sections;

import android.text.TextUtils;

import app.adapter.BaseRowAdapter;
import app.exhibitor.Company;
import app.exhibitor.FirmListQuery;
import d6.ObjectFactory;
import app.lecture.Talk;
import app.listitem.ItemTypeHandler;
import app.model2.Item;
import app.model2.LoadMode;
import app.model2.MultiValueItem;
import app.model2.Named;
import app.model2.SimpleItem;
import app.model2.TextItem;
import app.model2.ValueGroup;
import app.ordering.CategoryComparator;
import app.ordering.SegmentComparator;
import app.ordering.SegmentTextComparator;
import app.ordering.SortOrder;
import app.ordering.TitleComparator;
import app.query.ProductItem;
import app.search.EntityMatcher;
import app.search.MatcherFactory;
import app.settings.AppLogger;
import app.topics.Topic;
import app.ui.components.DisplayText;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.bauma16.R;

import symevex.person.Person;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

public abstract class SectionBuilderBase {

	/**
	 * This limit turns off in-section headers, because groupItems only groups when the limit lies
	 * between zero and the item count.
	 */
	public static int UNSET_LIMIT = -1;
	/**
	 * The add-section helpers use this limit when a limit is requested; a section then gets
	 * headers only if it holds at least this many items.
	 */
	public static int DEFAULT_LIMIT;
	protected final LinkedList<SortSection> sections;
	protected final boolean groupByType;
	/**
	 * Holds the entity classes of the sections. With more than one class and groupByType, each
	 * non-empty section gets a type header, and the set's size seeds the header count.
	 */
	protected final HashSet<Class> sectionClasses;
	protected ObjectFactory adapterFactory;
	/**
	 * State of the last full build; createAdapter reuses it and createFilteredAdapter requires it,
	 * but only while cacheEnabled is true.
	 */
	protected BuildState cachedState;
	protected boolean cacheEnabled;

	protected SectionBuilderBase(boolean groupByType, ObjectFactory adapterFactory) {
		this.sections = new LinkedList<>();
		this.sectionClasses = new HashSet<>();
		this.groupByType = groupByType;
		cachedState = null;
		cacheEnabled = false;
		this.adapterFactory = adapterFactory;
	}

	/**
	 * Sorts the list in place; NONE, MANUAL and unlisted modes keep the load order. The HALL modes
	 * first expand multi-group items. CUSTOM and NOW_NEXT use the section labeler as comparator,
	 * and the S_ORDER modes put numerics first or last.
	 */
	protected void sort(ArrayList<Item> items, SortSection section) {
		SortOrder sortMode = section.getSortMode();
		SectionLabeler labeler = section.getLabeler();
		switch (sortMode) {
			case HALL_AND_S_ORDER:
			case HALL_AND_BOOTH: {
				for (int i = 0; i < items.size(); i++) {
					Item item = items.get(i);
					MultiValueItem exhi = (MultiValueItem) item;
					MultiValueItem[] list = exhi.splitGroups();
					// Split parts go in before the original, which stays in the list, and the
					// index skips past them. For example, [X] with parts X1 and X2 becomes [X1,
					// X2, X], i moves to 2 and the loop ends.
					if (list != null) {
						items.addAll(i, Arrays.asList(list));
						i += list.length;
					}
				}
				Collections.sort(items, sortMode == SortOrder.HALL_AND_BOOTH ? new SegmentComparator() : new SegmentTextComparator());
				break;
			}
			case CUSTOM:
			case NOW_NEXT:
				Collections.sort(items, labeler);
				break;
			case S_ORDER_NUMERICS_FIRST:
			case S_ORDER_NUMERICS_LAST:
				Collections.sort(items, new TitleComparator(sortMode == SortOrder.S_ORDER_NUMERICS_FIRST));
				break;
			case COUNTRY:
				Collections.sort(items, new CategoryComparator());
				break;
			default:
				break;
		}
	}

	/**
	 * NONE, CUSTOM, NOW_NEXT and MANUAL accept any class. COUNTRY needs a Company type, the
	 * S_ORDER modes need Named, and HALL_AND_BOOTH needs MultiValueItem; any other mode is
	 * rejected.
	 */
	protected boolean isSortModeSupported(Class entityClass, SortOrder sortMode) {
		switch (sortMode) {
			case NONE:
			case CUSTOM:
			case NOW_NEXT:
			case MANUAL:
				return true;
			case COUNTRY:
				return Company.class.isAssignableFrom(entityClass);
			case HALL_AND_S_ORDER:
			case S_ORDER_NUMERICS_FIRST:
			case S_ORDER_NUMERICS_LAST:
				return Named.class.isAssignableFrom(entityClass);
			case HALL_AND_BOOTH:
				return MultiValueItem.class.isAssignableFrom(entityClass);
		}
		return false;
	}

	public boolean isCacheReady() {
		return cacheEnabled && cachedState != null;
	}

	/**
	 * Rebuilds whenever caching is off or no state exists yet. Otherwise the cached rows are
	 * wrapped in a new adapter for this type handler without reloading.
	 */
	public BaseRowAdapter createAdapter(ItemTypeHandler typeHandler) {
		if ((!cacheEnabled || cachedState == null)) {
			cachedState = new BuildState();
			for (SortSection section : sections) {
				section.setItems(section.getSource().loadItems(LoadMode.LIST));
				notifySectionItems(section);
			}
			// This hook can fill sectionClasses, so it must run before addGroupHeaders reads the
			// class count.
			notifySectionsBuilt(sections);
			addGroupHeaders(sections, cachedState);
		}
		return buildAdapter(sections, cachedState, typeHandler);
	}

	/**
	 * Keeps one moving separator row for NOW_NEXT lists. The parameter named comparator carries
	 * the section title shown in the row; a single-space title changes nothing. Otherwise the row
	 * at the first recorded header position is removed and all labels and positions are cleared. A
	 * new separator is then appended while the target has fewer rows than the source.
	 */
	private void addNowNextSeparator(ArrayList<Item> target, ArrayList<Item> source, ArrayList<DisplayText> labels, ArrayList<Integer> activeItemTitles, String comparator, DisplayText currentHeader) {

		if (" ".equals(comparator)) {
			return;
		}
		if (activeItemTitles.size() > 0) {
			Integer toRemove = activeItemTitles.get(0) == null ? -1 : activeItemTitles.get(0);
			if (toRemove >= 0) {
				target.remove(toRemove.intValue());
				activeItemTitles.clear();
				labels.clear();
			}
		}
		if (target.size() < source.size()) {
			target.add(new SimpleItem(comparator, SymeVexCFApp.getInstance().getString(R.string.talk_separator_next)));
			labels.add(currentHeader);
			activeItemTitles.add(target.size() - 1);
		}
	}

	/**
	 * Appends a text row and records its label and row index in the two parallel lists; a label of
	 * a single space adds nothing.
	 */
	private void addHeader(ArrayList<Item> target, ArrayList<DisplayText> labels, ArrayList<Integer> headterPositions, String label, DisplayText headerLabel) {
		if (" ".equals(label)) {
			return;
		}
		target.add(new TextItem(label));
		labels.add(headerLabel);
		headterPositions.add(target.size() - 1);
	}

	/**
	 * Selects every Talk, then clears the selection on three kinds of Talk. These are the latest
	 * Talk when a SimpleItem is passed, the first Talk after a SimpleItem seen before any Talk,
	 * and the last Talk in the list. For example, [T1, S, T2, T3] ends with T1 off, T2 on and T3
	 * off.
	 */
	private void updateHeaderFlags(ArrayList<Item> target) {
		if (target != null && target.size() > 0) {
			Talk lastTalk = null;
			SimpleItem lastLabel = null;
			for (int i = 0; i < target.size(); i++) {
				if (target.get(i) instanceof Talk) {
					lastTalk = (Talk) target.get(i);
					lastTalk.setSelected(true);
				} else if (target.get(i) instanceof SimpleItem) {
					lastLabel = (SimpleItem) target.get(i);
				}
				if (i == (target.size() - 1) && lastTalk != null) {
					lastTalk.setSelected(false);
				}
				if (lastLabel != null && lastTalk != null) {
					lastTalk.setSelected(false);
					lastLabel = null;
				}
			}
		}
	}

	/**
	 * The list sorted here is the section's own list, so the cached items keep this order for
	 * later filtered builds.
	 */
	private void sortAndGroup(SortSection section, ArrayList<Item> source, ArrayList<Item> filtered, ArrayList<DisplayText> labels, ArrayList<Integer> headerPositions) {
		// sort first so that the headers are set correctly
		sort(source, section);
		groupItems(section, source, filtered, labels, headerPositions);
	}

	private void groupItems(SortSection section, ArrayList<Item> source, ArrayList<Item> filtered, ArrayList<DisplayText> labels, ArrayList<Integer> headerPositions) {
		// Group headers are only inserted when the limit lies between zero and the item count. For
		// example, a limit of 20 with 15 items, or the unset limit of -1, appends the items
		// unchanged.
		if (section.getLimit() <= source.size() && section.getLimit() >= 0) {

			char currentHeader = 0;
			String comparator = "";
			// Holds a plural title that replaces the current top header once a second item falls
			// into that group.
			String changeTitle = null;
			for (Item item : source) {
				switch (section.getSortMode()) {
					case NONE:
					case CUSTOM:
						// Runs for CUSTOM, and for NONE only when a labeler is set; a header is
						// added each time the labeler key changes between consecutive items.
						if (section.getSortMode() != SortOrder.NONE || section.getLabeler() != null) {
							String newComparator = section.getLabeler().getKey(source, item);
							if (!comparator.equals(newComparator)) {
								comparator = newComparator;
								addHeader(filtered, labels, headerPositions, section.getLabeler().getSectionTitle(source, item), new DisplayText(section.getLabeler().getDescription(source, item), comparator));
							}
						}
						break;
					case HALL_AND_S_ORDER:
					case HALL_AND_BOOTH: {
						MultiValueItem boothItem = (MultiValueItem) item;
						// Groups by the uppercased name of the first value group; items without
						// groups share the key "-" and the no-booth title.
						String newComparator = getBoothGroupKey(boothItem.getGroups());
						if (!comparator.equals(newComparator)) {
							comparator = newComparator;
							addHeader(filtered, labels, headerPositions, getBoothLabel(boothItem.getGroups()), new DisplayText(getBoothKey(boothItem.getGroups()), getBoothLabel(boothItem.getGroups())));
						}
					}
					break;
					case COUNTRY: {
						Company handler = (Company) item;
						String key = handler.getCountry();
						// Items without a country get the localized no-country text as both key
						// and header title, so they form one group.
						if (TextUtils.isEmpty(key)) {
							key = SymeVexCFApp.getInstance().getString(R.string.without_country_information);
						}
						if (!comparator.equals(key)) {
							comparator = key;
							addHeader(filtered, labels, headerPositions, key, new DisplayText(new String(handler.getCountry())));
						}
					}
					break;
					case S_ORDER_NUMERICS_FIRST:
					case S_ORDER_NUMERICS_LAST: {
						Named handler = (Named) item;
						String name = handler.getName();
						// Starts at character zero, so the first item normally opens a header; an
						// empty name uses the symbol key.
						Character secondFirst = !TextUtils.isEmpty(name) ? TitleComparator.toSectionKey(name.charAt(0)) : TitleComparator.SYMBOL_KEY;
						if (!new Character(currentHeader).equals(secondFirst)) {
							currentHeader = secondFirst;
							String comparatorTitle = new String(new char[]{currentHeader});
							// A space key marks the top group, and its title depends on the item
							// type. The plural title is kept for a possible second item, except
							// for main exhibitors of a source with stand ids.
							if (" ".equals(comparatorTitle)) {
								//top
								if (handler instanceof Person) {
									comparatorTitle = SymeVexCFApp.getInstance().getString(R.string.top_speaker_text);
									changeTitle = SymeVexCFApp.getInstance().getString(R.string.top_speakers_text);
								} else if (handler instanceof ProductItem) {
									comparatorTitle = SymeVexCFApp.getInstance().getString(R.string.top_product_text);
									changeTitle = SymeVexCFApp.getInstance().getString(R.string.top_products_text);
								} else {
									// sponsors
									if ((section.getSource() instanceof FirmListQuery) && ((FirmListQuery) section.getSource()).hasStandIds()) {
										comparatorTitle = SymeVexCFApp.getInstance().getString(R.string.company_text_main_exhibitor);
										changeTitle = null;
									} else {
										comparatorTitle = SymeVexCFApp.getInstance().getString(R.string.sponsor_text);
										changeTitle = SymeVexCFApp.getInstance().getString(R.string.sponsors_text);
									}
								}
							} else {
								changeTitle = null;
							}
							addHeader(filtered, labels, headerPositions, comparatorTitle, new DisplayText(new String(new char[]{currentHeader})));
						} else if (changeTitle != null) {
							// The header sits two rows back, followed by the group's first item.
							// For example, a top group with one speaker keeps the singular title,
							// while with two or more it is retitled plural once.
							Item toBeChanged = filtered.get(filtered.size() - 2);
							if (toBeChanged instanceof TextItem) {
								((TextItem) toBeChanged).setTitle(changeTitle);
							}
							changeTitle = null;
						}
					}
					break;
					default:
						break;
				}
				filtered.add(item);
				// NOW_NEXT adds no header in the switch. Instead, after each item, repeated
				// single-space keys are skipped and otherwise the separator moves to follow this
				// item.
				if (section.getSortMode() == SortOrder.NOW_NEXT) {
					String newComparator = section.getLabeler().getKey(source, item);
					if (comparator.equals(newComparator) && " ".equals(newComparator)) {
						continue;
					}
					comparator = newComparator;
					addNowNextSeparator(filtered, source, labels, headerPositions, section.getLabeler().getSectionTitle(source, item), new DisplayText(section.getLabeler().getDescription(source, item), comparator));
				}
			}
			updateHeaderFlags(filtered);
		} else {
			filtered.addAll(source);
		}
	}

	/**
	 * headerCount starts at the number of entity classes and grows by one per type header. It
	 * grows by one more at most once, for a section that qualifies for in-section headers while no
	 * header has been counted yet.
	 */
	private void addGroupHeaders(List<SortSection> sections, BuildState buildState) {
		if (buildState == null || sectionClasses == null) {
			AppLogger.info(SortedSectionBuilder.class, "weird");
		}
		buildState.headerCount = sectionClasses.size();
		boolean hasHeaders = false;
		int sectionsWithEntries = 0;
		// Counted first so that type headers are only written when at least two sections are
		// non-empty.
		for (SortSection section : sections) {
			if (!section.getItems().isEmpty()) {
				sectionsWithEntries++;
			}
		}
		for (SortSection section : sections) {
			ArrayList<Item> sourceItems = section.items;
			if (sourceItems.size() > 0 && sectionClasses.size() > 1 && groupByType && (sectionsWithEntries > 1)) {
				addHeader(buildState.items, buildState.labels, buildState.positions, getTypeName(section.getSource().getEntityClass(), true), new DisplayText(getShortTypeName(section.getSource().getEntityClass()), getTypeName(section.getSource().getEntityClass(), true)));
				buildState.headerCount++;
				hasHeaders = true;
			}
			if (!hasHeaders && section.getLimit() <= sourceItems.size() && section.getLimit() >= 0) {
				buildState.headerCount++;
				hasHeaders = true;
			}

			sortAndGroup(section, sourceItems, buildState.items, buildState.labels, buildState.positions);
		}

	}

	protected abstract void notifyItemsBuilt(BuildState buildData);

	protected abstract void notifySectionsBuilt(List<SortSection> sections);

	protected abstract void notifySectionItems(SortSection section);

	/**
	 * Holds one build's output: flat rows, one label per header, each header's row index in the
	 * same order, and the count passed to the adapter.
	 */
	protected final class BuildState {
		public ArrayList<Item> items;
		public ArrayList<DisplayText> labels;
		public ArrayList<Integer> positions;
		int headerCount;

		public BuildState() {
			this.items = new ArrayList<>();
			this.labels = new ArrayList<>();
			this.positions = new ArrayList<>();
			this.headerCount = 0;
		}
	}

	private BaseRowAdapter buildAdapter(List<SortSection> sections, BuildState buildState, ItemTypeHandler typeHandler) {
		DisplayText[] everyLabels;
		everyLabels = buildState.labels.toArray(new DisplayText[buildState.labels.size()]);
		Integer[] mEveryHeaderPositions;
		mEveryHeaderPositions = buildState.positions.toArray(new Integer[buildState.positions.size()]);
		notifyItemsBuilt(buildState);
		return adapterFactory.create(typeHandler, buildState.items, buildState.headerCount, everyLabels, mEveryHeaderPositions);
	}

	/**
	 * Filters with a matcher chosen from the first item and the filter text. An empty input is
	 * returned as the same list, and a missing matcher yields an empty result.
	 */
	private ArrayList<Item> filterItems(ArrayList<Item> unfiltered, String filter) {
		if (unfiltered.isEmpty()) {
			return unfiltered;
		}
		ArrayList<Item> result = new ArrayList<>();
		EntityMatcher matcher = MatcherFactory.getInstance().createMatcher(unfiltered.get(0), filter);
		if (null == matcher) {
			return result;
		}

		for (Item item : unfiltered) {
			if (matcher.matches(filter, item)) {
				result.add(item);
			}
		}
		return result;
	}

	/**
	 * Needs a cached full build. It filters listener-free copies of the cached sections into a
	 * fresh state and leaves the cached state untouched.
	 */
	public BaseRowAdapter createFilteredAdapter(ItemTypeHandler typeHandler, String filter) {

		if (!cacheEnabled || cachedState == null) {
			throw new RuntimeException("Caching must be enabled! Generate base data first call getAdapter");
		}
		BuildState buildState = new BuildState();
		ArrayList<SortSection> target = new ArrayList<>();
		for (SortSection section : sections) {
			SortSection copy = section.copy();
			copy.setItems(filterItems(section.items, filter));
			target.add(copy);
		}

		addGroupHeaders(target, buildState);
		return buildAdapter(target, buildState, typeHandler);
	}

	/**
	 * Matches exact classes only; subclasses and other types get an empty string.
	 */
	private String getShortTypeName(Class cls) {
		if (Company.class.equals(cls)) {
			return SymeVexCFApp.getInstance().getString(R.string.companies_short_text);
		}
		if (Topic.class.equals(cls)) {
			return SymeVexCFApp.getInstance().getString(R.string.themes_short_text);
		}
		if (ProductItem.class.equals(cls)) {
			return SymeVexCFApp.getInstance().getString(R.string.products_short_text);
		}
		if (Talk.class.equals(cls)) {
			return SymeVexCFApp.getInstance().getString(R.string.talks_short_text);
		}
		return "";
	}

	private String getTypeName(Class cls, boolean plural) {
		if (Company.class.equals(cls)) {
			return SymeVexCFApp.getInstance().getString(plural ? R.string.companies_text : R.string.company_text);
		}
		if (Topic.class.equals(cls)) {
			return SymeVexCFApp.getInstance().getString(plural ? R.string.themes_text : R.string.theme_text);
		}
		if (ProductItem.class.equals(cls)) {
			return SymeVexCFApp.getInstance().getString(plural ? R.string.products_text : R.string.product_text);
		}
		if (Talk.class.equals(cls)) {
			return SymeVexCFApp.getInstance().getString(plural ? R.string.talks_text : R.string.talk_text);
		}
		return "";
	}

	public BaseRowAdapter createDefaultAdapter() {
		return this.createAdapter(null);
	}

	public void setCacheEnabled(boolean cacheEnabled) {
		this.cacheEnabled = cacheEnabled;
	}

	String getBoothLabel(ValueGroup[] groups) {
		if (groups != null && groups.length > 0) {
			return groups[0].getName().toUpperCase();
		}
		return SymeVexCFApp.getInstance().getString(R.string.separator_no_booth);
	}

	String getBoothGroupKey(ValueGroup[] groups) {
		return getBoothKey(groups);
	}

	String getBoothKey(ValueGroup[] groups) {
		if (groups != null && groups.length > 0) {
			return groups[0].getName().toUpperCase();
		}
		return "-";
	}

	public BaseRowAdapter createFilteredDefaultAdapter(String filter) {
		return this.createFilteredAdapter(null, filter);
	}
}
