/*
 * Describes one homepage tile: its type, titles, banner data, background image, visibility and the
 * uri it opens. The constructor takes an explicit url or, when none is given, asks defaultUri for
 * one based on the type. For page types defaultUri calls buildUri, which pairs paramNames with
 * buildParams by position and hands both to UriUtils.appUri along with the page name; other types
 * get a ready-made uri from UriUtils. getIconRes is a static mapping from type to drawable, and
 * index is the one mutable field, set by the caller after construction.
 */
package app.model3;

import android.net.Uri;

import de.teldatix.android.eyeguidecf.bauma16.R;

import app.util.UriUtils;

/**
 * Represents a Tile view on the homepages.
 * 
 * 
 * 
 */
public class TileItem {

	public enum TileType {
		HTML_FAVORITES,
        CATALOG,
        QUICKLINKS,
        HIGHLIGHTS,
        INFO,
        MAP,
        MATCHMAKING,
        WCFINDER,
        QRSCANNER,
        RSS,
        SEARCH,
        EVENTS,
        FAVORITES
	}

	private final String title;
	private final TileType type;
	private final String bgImage;
	private final String navBarTitle;
	private final Uri uri;
	private final String bannerIds;
	private final String bannerDestinations;
	/**
	 * Not set by the constructor, so it stays 0 until setIndex is called.
	 */
	private int index;
	private final boolean visible;
	private final boolean slides;

	public TileItem(TileType type,
					String title, String bannerIds,
					String bannerDestinations, String bgImage,
					String navBarTitle, String url,
					boolean visible, boolean slides) {
		this.title = title;
		this.type = type;
		this.bannerIds = bannerIds;
		this.bannerDestinations = bannerDestinations;
		this.bgImage = bgImage;
		this.navBarTitle = navBarTitle;
		this.visible = visible;
		this.slides = slides;
        // An explicit url always wins. defaultUri reads navBarTitle, bannerIds, bannerDestinations,
        // bgImage and slides, so those fields must be assigned before it runs, as they are above.
        if (url != null) {
            uri = Uri.parse(url);
        } else {
            // generates a default uri for some of the special cases such as
			// CATALOG, HTML_FAVORITES and many more
            uri = defaultUri();
        }
	}

	private String[] buildParams() {
		// These values pair with paramNames() by position, so both arrays must keep the same
		// length (seven) and order. The "bookmarkDisabled" value is always "1"; slides is encoded as "1" or "0".
		String[] params = { getNavBarTitle(), "1", getBannerIds(), getBannerDestinations(), getBgImage(), "1", (slides ? "1" : "0") };
		return params;
	}

    /**
     * Every current TileType has a case; CATALOG, HTML_FAVORITES, EVENTS, QUICKLINKS, MATCHMAKING,
     * INFO and HIGHLIGHTS go through buildUri with the tile parameters, while MAP, WCFINDER and
     * SEARCH pass only the nav bar title to UriUtils. A type added without a case makes uri null.
     */
    private Uri defaultUri() {
		switch (type) {
        case CATALOG:
            return buildUri("ihome.html");
        case HTML_FAVORITES:
            return buildUri("favorites.html");
        case FAVORITES:
            return UriUtils.companiesUri();
        case EVENTS:
            return buildUri("events.html");
        case QUICKLINKS:
            return buildUri("quicklinks.html");
        case MATCHMAKING:
            return buildUri("matchmaking.html");
        case MAP:
            return UriUtils.themedUri("0", getNavBarTitle(), "");
        case QRSCANNER:
            return UriUtils.favoritesUri();
        case INFO:
            return buildUri("index.html");
        case HIGHLIGHTS:
            return buildUri("highlights.html");
        case WCFINDER:
            return UriUtils.cfinderUri("0", getNavBarTitle());
        case SEARCH:
            return UriUtils.searchWithTitleUri("", getNavBarTitle());
        case RSS:
            return UriUtils.indexUri();
        default:
            return null;
        }
	}

    /**
     * Names for the values from buildParams, in the same order; for a CATALOG tile with nav bar
     * title "Home" and slides on, the pairs include title=Home and slides=1.
     */
    private static String[] paramNames() {
        String[] paramNames = {
                "title", "isIndex",
                "bannerId", "bannerDestination",
                "bgImage", "bookmarkDisabled", "slides"
        };
        return paramNames;
    }

	/**
	 * Static, so it works without a tile instance; HTML_FAVORITES and FAVORITES share one icon,
	 * and the default of 0 is reached only by a type with no case, since every current type has
	 * one.
	 */
	public static int getIconRes(TileType type) {
		final int iconRes;
        switch (type) {
        case CATALOG:
            iconRes = R.drawable.uibar_home;
            break;
        case EVENTS:
            iconRes = R.drawable.uibar_events;
            break;
        case HTML_FAVORITES:
        case FAVORITES:
            iconRes = R.drawable.uibar_fav;
            break;
        case INFO:
            iconRes = R.drawable.uibar_info;
            break;
        case MATCHMAKING:
            iconRes = R.drawable.uibar_matchmaking;
            break;
        case MAP:
            iconRes = R.drawable.uibar_karte;
            break;
        case QUICKLINKS:
            iconRes = R.drawable.uibar_quicklink;
            break;
        case QRSCANNER:
            iconRes = R.drawable.uibar_qr;
            break;
        case HIGHLIGHTS:
            iconRes = R.drawable.uibar_highlights;
            break;
        case SEARCH:
            iconRes = R.drawable.uibar_suche;
            break;
        case WCFINDER:
            iconRes = R.drawable.uibar_wc;
            break;
        case RSS:
            iconRes = R.drawable.uibar_rss;
            break;
        default:
            iconRes = 0;
        }
        return iconRes;

	}

    /**
     * pageName is the only part that differs between page types; the names and values are built
     * fresh from paramNames and buildParams on each call.
     */
    private Uri buildUri(final String pageName) {
        return UriUtils.appUri(pageName, paramNames(), buildParams());
    }

	public String getBannerDestinations() {
		return bannerDestinations;
	}

	public String getBannerIds() {
		return bannerIds;
	}

	public String getBgImage() {
		return bgImage;
	}

	public int getIndex() {
		return index;
	}

	public String getNavBarTitle() {
		return navBarTitle;
	}

	public TileType getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public Uri getUri() {
		return uri;
	}
	
	public boolean isVisible() {
		return visible;
	}

	public void setIndex(int index) {
		this.index = index;
	}

}
