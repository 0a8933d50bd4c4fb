/*
 * Groups MapArea items into sets keyed by a string, usually the stand id; key "0" can also collect
 * the items added under every key. Each set is ordered and deduplicated by item id. Removal drops
 * sets that become empty, so hasKey and getKeyCount only see keys that still hold items.
 */
package app.api;

import app.data.MapArea;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

/**
 * Caches items grouped by key; key "0" collects the items added for all keys.
 */
public final class ItemCache {

	/**
	 * A TreeSet treats items with equal ids as one, so adding a second item with the same id keeps
	 * the first.
	 */
	private final Comparator<MapArea> comparator = 
			new Comparator<MapArea>() {
		@Override
		public int compare(MapArea lhs, MapArea rhs) {
			return lhs.getId().compareTo(rhs.getId());
		}
	};

	private final HashMap<String, TreeSet<MapArea>> itemsByKey;
	private final Object owner;

	protected ItemCache(final Object owner) {
		this.owner = owner;
		this.itemsByKey = new HashMap<String, TreeSet<MapArea>>();
	}

	protected void addItems(final String key, final List<MapArea> items, final boolean putAll) {

		TreeSet<MapArea> list = itemsByKey.get(key);
		if ( list == null ) { 
			list = new TreeSet<MapArea>(comparator); 
			itemsByKey.put(key, list); 
		}
		
		list.addAll(items);
		
		if (putAll) {
			
			TreeSet<MapArea> all = itemsByKey.get("0");  
			if ( all == null ) {
				all = new TreeSet<MapArea>(comparator); 
				itemsByKey.put("0", all); 
			}
			all.addAll(items);			
		}
	}

	protected void removeItem(MapArea item) {
		// Looks only in the set for the item's stand id and in "0"; a copy added under another key
		// through addItemForKey stays where it is.
		TreeSet<MapArea> list = itemsByKey.get(item.getStandId());
		if ( list != null ) { 
			list.remove(item);
			if ( list.isEmpty() ) {
				itemsByKey.remove(item.getStandId());
			}
		}
		TreeSet<MapArea> all = itemsByKey.get("0");
		if (all != null) {
			all.remove(item);
			if (all.isEmpty()) {
				itemsByKey.remove("0");
			}
		}
	}

	protected void addItemForKey(final String key, final MapArea item, final boolean putAll) {
		if (item != null) {
			addItems(key, Collections.singletonList(item), putAll); 
		}
	}

	protected void addItem(final MapArea item) {
		if (item != null) {
			addItems(item.getStandId(), Collections.singletonList(item), false); 
		}
	}

	public Integer getKeyCount() {
		return itemsByKey.keySet().size();
	}

	public Iterable<MapArea> getItems(String key) {
		// Returns the live set, or null for an unknown key.
		return itemsByKey.get(key);
	}


	public Object getOwner(){
		return owner;
	}

	public boolean hasKey(String key) {
		return itemsByKey.containsKey(key);
	}


}
