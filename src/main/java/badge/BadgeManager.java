/*
 * Process-wide store of badge numbers, reached through getInstance(). setBadge appends entries per
 * badge type, and setCount replaces them with a single entry while also saving the value in the
 * app's int prefs; assignBadge links tabs to badge types. getBadgeCount adds getCount over the
 * tab's types, and getCount adds the count field of each entry, so a tab with RSS entries 2 and 3
 * and a FAVORITES entry of 4 shows 9. Every method that touches the maps locks on the instance.
 */
package badge;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;

import app.favourites.DatedFavourite;
import app.model3.TileItem;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The numbers on the tab badges. Each badge type holds a list of entries (e.g. one per RSS feed or favourite
 * type); a tab shows the sum of the counts of the badge types assigned to it.
 */
public final class BadgeManager {

    public enum BadgeType {
        RSS, FAVORITES, MATCHMAKING_MESSAGES, MATCHMAKING_CONTACT_REQUESTS, MATCHMAKING_APPOINTMENT_REQUESTS
    }

    private static BadgeManager instance;

    /**
     * Lists keep duplicates: adding the same entry twice counts it twice until clearBadges or
     * setCount resets the type.
     */
    private final Map<BadgeType, List<BadgeCount>> badges = new EnumMap<>(BadgeType.class);
    /**
     * A tab with no assigned type, or a type with no list, adds 0.
     */
    private final Map<TileItem.TileType, Set<BadgeType>> tiles = new EnumMap<>(TileItem.TileType.class);

    public static synchronized BadgeManager getInstance() {
        if (instance == null) {
            instance = new BadgeManager();
        }
        return instance;
    }

    private BadgeManager() {
    }

    public synchronized void clearBadges(BadgeType type) {
        badges.remove(type);
    }

    /** Adds an entry to the badge type. */
    public synchronized void setBadge(BadgeType type, BadgeCount count) {
        List<BadgeCount> list = badges.get(type);
        if (list == null) {
            list = new ArrayList<>();
            badges.put(type, list);
        }
        list.add(count);
    }

    /** Adds a favourites summary: its number of marked items, beside the completed ones. */
    public void setBadge(BadgeType type, DatedFavourite favourite) {
        // Null counts become 0. This overload is not synchronized itself; the lock is taken in the
        // overload it delegates to.
        Integer count = favourite.getCount();
        Integer other = favourite.getExtraCount();
        setBadge(type, new BadgeCount(count != null ? count : 0, other != null ? other : 0));
    }

    /** Replaces the entries of the badge type by one count, kept in the prefs under prefKey. */
    public synchronized void setCount(BadgeType type, int count, String prefKey) {
        List<BadgeCount> list = new ArrayList<>();
        list.add(new BadgeCount(count, 0));
        badges.put(type, list);
        // The key gets a badge_ prefix, so prefKey rss is stored as badge_rss.
        SymeVexCFApp.getInstance().putIntPref("badge_" + prefKey, count);
    }

    /** The sum of the counts of the badge type. */
    public synchronized int getCount(BadgeType type) {
        int sum = 0;
        List<BadgeCount> list = badges.get(type);
        if (list != null) {
            for (BadgeCount count : list) {
                sum += count.getCount();
            }
        }
        return sum;
    }

    /** Lets the tab show the badge type. */
    public synchronized void assignBadge(TileItem.TileType tile, BadgeType type) {
        Set<BadgeType> types = tiles.get(tile);
        if (types == null) {
            types = EnumSet.noneOf(BadgeType.class);
            tiles.put(tile, types);
        }
        types.add(type);
    }

    /** The number the tab shows: the sum over its badge types. */
    public synchronized int getBadgeCount(TileItem.TileType tile) {
        int sum = 0;
        Set<BadgeType> types = tiles.get(tile);
        if (types != null) {
            for (BadgeType type : types) {
                // Re-enters the instance lock already held by this method, which Java's
                // synchronized allows.
                sum += getCount(type);
            }
        }
        return sum;
    }
}
