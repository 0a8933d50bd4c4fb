/*
 * Holds the single indoor navigation state: the current, GPS and target points, the computed route
 * as a list of RouteNode, and caches of map areas for the favourites, stand and theme modes. A
 * caller sets a start with navigateTo or setCurrent and a target with selectPoint or selectItem,
 * then calls startNavigation. That runs RouteTask on an AsyncTask, which uses BestRouteFinder for
 * a selected PoiItem or PathFinder between two points, stores the result through setRoute and
 * notifies listeners with onRouteReady. advance and moveBack walk an index along the route,
 * skipping escalator pairs flagged by isDetour, and wrap each node in a NavPoint whose pixel
 * position GeoMath turns into latitude and longitude. The instance registers with ExhibitorSync so
 * favourite changes update the favourites cache in place.
 */
package app.api;

import android.graphics.PointF;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import app.data.CardStandQuery;
import app.data.IdListQuery;
import app.data.MapArea;
import app.data.MapElementQuery;
import app.data.MapElementQuery2;
import app.data.MapNode;
import app.data.MapQuery;
import app.data.Stand;
import app.data.Stand2;
import app.data.StandQuery2;
import app.data.StandRelationQuery;
import app.exhibitor.Company;
import app.lookup.RequestFactory;
import app.model2.BaseItem;
import app.model2.CursorRepository;
import app.model2.Item;
import app.model2.ItemRepository;
import app.model2.LoadMode;
import app.model2.RepositoryUtils;
import app.query.ProductItem;
import app.roundtrip.BestRouteFinder;
import app.roundtrip.PathFinder;
import app.roundtrip.RouteNode;
import app.settings.AppLogger;
import app.settings.AppSettings;
import app.util.AnalyticsTracker;
import app.util.GeoMath;
import app.util.UriUtils;

import app.poi.PoiItem;
import app.poi.StandListQuery;

/**
 * Implements ActionListener only so that ExhibitorSync can deliver favourite changes to
 * onActionRequested; the other three callbacks are empty.
 */
public final class RouteMapManager implements ActionListener
{
	
	/**
	 * Callbacks run on the thread of the notifying method: onRouteReady comes from onPostExecute
	 * on the main thread, onPointChanged from selectIndex, onPointSelected from updateLocation,
	 * onReset from resetRoute, and the mode callbacks from onActionRequested.
	 */
	public interface Listener {
		void onModeChanged(Mode mode);
		void onModeEnabled(Mode mode);
		void onRouteReady();
		void onPointSelected(NavPoint point);
		void onPointChanged(NavPoint point);
		void onReset();
	}
	
	/**
	 * Selects which ItemCache getCache returns; NONE has no cache and gets null.
	 */
	public enum Mode
	{
		NONE,
		STAND,
		FAVOURITES,
		THEME
	}
	
	private static RouteMapManager instance;

	/**
	 * With MAX_STALE_MS these drive isLocationStale: a current point set less than 30 seconds ago,
	 * or a GPS fix older than 5 minutes, makes the GPS point count as stale.
	 */
	private static long MIN_TIME_MS = 30 * 1000; // 30 Sekunden
	private static long MAX_STALE_MS = 5 * 60 * 1000; // 5 Minuten

	/**
	 * currentPoint is the position on the route or the chosen start, gpsPoint the latest fix from
	 * updateLocation, and targetPoint the destination; lastPoint is the start a route was computed
	 * from and is passed to analytics.
	 */
	private NavPoint currentPoint, gpsPoint, targetPoint;
	private NavPoint lastPoint;
	
	/**
	 * Kept by setWorkingRoute as the same list object that becomes route, so changes made through
	 * one reference are seen through the other.
	 */
	private ArrayList<RouteNode> originalRoute;

	/**
	 * Maps each area loaded by loadStands to the name it was looked up by; every loadStands call
	 * replaces the whole map, so only the latest stand or theme route's names remain.
	 */
	private HashMap<MapArea, String> pointStandNames;
	
	/**
	 * First stand returned by the root MapQuery in the constructor; null when that query returns
	 * nothing, in which case hasContentFor reports false.
	 */
	private final Stand rootNode;
	/**
	 * A HashSet, so adding the same listener twice registers it once, and notification order is
	 * unspecified.
	 */
	private HashSet<Listener> listeners;
	
	/**
	 * When non-null, RouteTask uses BestRouteFinder and derives targetPoint from the best node;
	 * selectPoint clears it so PathFinder is used instead.
	 */
	private PoiItem selectedStand;
	/**
	 * Keyed by PoiItem id, so adding a second item with the same id replaces the first.
	 */
	HashMap<String, PoiItem> standsById = new HashMap<String, PoiItem>();

	private boolean recalculating = false;
	
	private ItemCache favouritesRoute = null;
	/**
	 * Shared by the STAND and THEME modes, so building one replaces the other.
	 */
	private ItemCache standRoute = null;
	
	/**
	 * gpsLost and needsRefresh are set by markRouteStale and cleared by setRoute or clearFlags;
	 * while either is set, updateLocation does not notify listeners.
	 */
	private boolean gpsLost = false;
	private boolean needsRefresh = false;
	
	private ArrayList<RouteNode> route = null;
	
	/**
	 * The running route computation; onPostExecute sets it back to null.
	 */
	private RouteTask task = null;
	
	private final MapElementQuery2 locationQuery = new MapElementQuery2();
	private final MapQuery dataQuery = new MapQuery();
	
	/**
	 * Climbs from stand n towards the top, adding for each non-top-level stand the area of its
	 * base parent element and then moving to its parent. Example: C inside B inside top-level A
	 * adds C's parent element, then B's, and stops at A. The root stand adds nothing.
	 */
	private void addParents(ItemCache cache, Stand n) {
		if (n.getId().equals(rootNode.getId())) return;

		while(!n.isTopLevel()) {
			cache.addItem((MapArea) locationQuery.loadItem(LoadMode.LIST, n.getBaseParentElementId()));
			n = (Stand) dataQuery.loadItem(LoadMode.LIST, n.getParentId());
		}
	}
	
	/**
	 * Counterpart of addParents after a removal: while climbing it removes parent-element areas,
	 * stopping at the first stand whose id is already a cache key or at a top-level stand, so
	 * parents still needed by other entries stay.
	 */
	private void addParentsUntilKnown(ItemCache cache, Stand n) {
		while (!cache.hasKey(n.getId()) && !n.isTopLevel()) {
			cache.removeItem((MapArea) locationQuery.loadItem(LoadMode.LIST, n.getBaseParentElementId()));
			n = (Stand) dataQuery.loadItem(LoadMode.LIST, n.getParentId());
		}
	}
	
	/**
	 * The root id is registered with an empty list first; then each name is resolved through
	 * IdListQuery, and each resulting area is filed under its stand id, its parents are added and
	 * its name is recorded. Names that resolve to nothing are logged and skipped.
	 */
	private void loadStands(ItemCache cache, List<String> standNames) {
		Stand node;
		ArrayList<Item> places;
		cache.addItems(rootNode.getId(), new ArrayList<MapArea>(), !rootNode.isFlagSet());
		this.pointStandNames = new HashMap<MapArea, String>();
		for (String name : standNames) {
			places = new IdListQuery(name).loadItems(LoadMode.LIST);
			if (places != null && ! places.isEmpty()) {
				// The double cast reinterprets the Item list as MapArea without checking; an
				// element of another type fails with ClassCastException when the loop reads it.
				for (MapArea mapArea : (ArrayList<MapArea>) (ArrayList) places) {
					cache.addItemForKey(mapArea.getStandId(), mapArea, rootNode.hasBounds() && !rootNode.isFlagSet());
					node = (Stand) dataQuery.loadItem(LoadMode.LIST, mapArea.getStandId());
					addParents(cache, node);
					this.pointStandNames.put(mapArea, name);
				}
			} else {
				AppLogger.error("stand "+name+" not found");
			}
		}
	}
	
	/**
	 * Only FAVOURITES yields a repository, so fillCache, which dereferences the result, is only
	 * used with that mode.
	 */
	private ItemRepository repositoryFor(Mode mode, ItemCache cache, Stand n) {
		switch(mode) {
		case FAVOURITES: return new MapElementQuery(n.getId());
		default: return null;
		}
	}
	
	/**
	 * True when mid stays on prev's stand, next lies on another stand, both mid and next are
	 * escalators and not steps, and mid's cost exceeds next's by less than 10. Example: prev and
	 * mid on stand X, next on Y, costs 40 and 35 give 5, a detour, so navigation steps over mid.
	 */
	private boolean isDetour(RouteNode prev, RouteNode mid, RouteNode next) {
		double disDiff = mid.getCost() - next.getCost();
		if (prev.getSegment().getStandId().equals(mid.getSegment().getStandId()) &&
		 !mid.getSegment().getStandId().equals(next.getSegment().getStandId()) &&
		 mid.isEscalator() && !mid.isSteps() &&
		 next.isEscalator() && !next.isSteps() &&
		 disDiff < 10) {
			return true;
		}
		return false;
	}
	
	private ItemCache getFavouritesRoute() {
		if (favouritesRoute == null) {
			favouritesRoute = new ItemCache(null);
			fillCache(Mode.FAVOURITES, favouritesRoute);
		}
		return favouritesRoute;
	}
	
	/**
	 * && binds tighter than ||, so the cache is rebuilt when none exists and owner is non-null, or
	 * when a non-empty owner differs from the current owner. A null owner returns the existing
	 * cache, possibly null, which is how getCache reads it without changing it.
	 */
	private ItemCache setStandStops(List<String> owner) {
		if (standRoute == null && owner != null || 
			owner != null && !owner.equals(standRoute.getOwner()) && !owner.isEmpty()) {
			standRoute = new ItemCache(owner);
			loadStands(standRoute, owner);
		}
		return standRoute;
	}
	
	private ItemCache setStandStop(String stand) {
		return setStandStops(stand != null ? Collections.singletonList(stand) : null);
	}
	
	/**
	 * The first element is the theme key and the rest are the stops: ["T","A","B"] gives owner "T"
	 * and loads A and B. Only the first element is compared with the cache owner; the stops are
	 * not.
	 */
	private ItemCache setThemeRoute(List<String> owner) {
		if (standRoute == null && owner != null || 
			owner != null && !owner.isEmpty() && !owner.get(0).equals(standRoute.getOwner())) {
			String theme = owner.get(0);
			List<String> stops = owner.subList(1, owner.size());
			standRoute = new ItemCache(theme);
			loadStands(standRoute, stops);
		}
		return standRoute;
	}
	
	private boolean updateFavourites(String entityId, Class cls, Integer flags) {
		// bits 2 and 8: entries removed, bit 4: entries added
		if ((flags & 2) != 0 ||
			(flags & 8) != 0) {
			List<MapArea> removedAreas = (ArrayList<MapArea>) (ArrayList) new StandRelationQuery(entityId, cls)
			.loadItems(LoadMode.LIST);
			// Each area related to the entity is removed, then its parent areas are removed up to
			// the first stand still present in the cache.
			for (MapArea a : removedAreas) {
				favouritesRoute.removeItem(a);
				addParentsUntilKnown(favouritesRoute, (Stand) dataQuery.loadItem(LoadMode.LIST, a.getStandId()));
			}
			return true;
		}
		
		// Flags 4 alone add each related area under its stand id, together with its parents.
		if ((flags & 4) != 0) {
			List<MapArea> exhibitorAreas = (ArrayList<MapArea>) (ArrayList) new StandRelationQuery(entityId, cls)
			.loadItems(LoadMode.LIST);
			for (MapArea a : exhibitorAreas) {
				favouritesRoute.addItemForKey(a.getStandId(), a, rootNode.hasBounds());
				addParents(favouritesRoute, (Stand) dataQuery.loadItem(LoadMode.LIST, a.getStandId()));
			}
			return true;
		}
		
		return false;
	}
	
	/**
	 * Lazy creation registers the single instance with ExhibitorSync exactly once, so favourite
	 * changes arrive through onActionRequested. Synchronized: a screen's background load and its
	 * main thread may ask first at once, and a second instance would lose the listeners.
	 */
	public static synchronized RouteMapManager getInstance() {
		if (instance == null) {
			instance = new RouteMapManager();
			ExhibitorSync.getInstance().addStateListener(instance);
		}
		return instance;
	}
	
	/**
	 * Example: with currentPoint set 10 seconds ago, 10000 < 30000 makes even a fresh fix stale; a
	 * fix 6 minutes old gives 360000 > 300000, also stale. With no current point nothing is stale,
	 * so getNavPoint(true) returns gpsPoint, even null.
	 */
	private boolean isLocationStale() {
		return currentPoint != null && (
				gpsPoint == null ||
				System.currentTimeMillis() - gpsPoint.getTimestamp() > MAX_STALE_MS || 
				System.currentTimeMillis() - currentPoint.getTimestamp() < MIN_TIME_MS
				);
	}
	
	/**
	 * Every stand is queried for areas in the given mode; stands with areas are filed under their
	 * id, the rest are removed from the list, and parents are added only for the stands that
	 * remain.
	 */
	private void fillCache( Mode mode, ItemCache cache ) {
		cache.addItems(rootNode.getId(), new ArrayList<MapArea>(), !rootNode.isFlagSet());
		ArrayList<Item> stands = dataQuery.loadItems(LoadMode.LIST);
		for (int i= 0; i < stands.size(); i++) {
			Stand n = (Stand)stands.get(i);
			ArrayList<Item> areas = repositoryFor(mode, cache, n).loadItems(LoadMode.LIST);
			if ((areas != null) && (!areas.isEmpty())) {
				cache.addItems(n.getId(), (List<MapArea>) (List) areas, rootNode.hasBounds());
			} else {
				stands.remove(i);
				// Removing shifts the next stand into slot i, so i is stepped back to visit it:
				// for [A,B,C] with B empty, C moves to index 1 and is processed next.
				i--;
			}
		}
		for (Iterator i = stands.iterator(); i.hasNext();) {
			Stand n = (Stand)i.next();
			addParents(cache, n);
		}
	}
	
	/**
	 * cancel(false) does not interrupt a doInBackground that is already running; a cancelled
	 * AsyncTask gets onCancelled instead of onPostExecute, so its result never reaches
	 * setRouteOnly. route is cleared at once.
	 */
	private void cancelTask() {
		if(task != null) {
			task.cancel(false);
		}
		this.route = null;
	}
	
	/**
	 * Below 50 rounds to a whole number; otherwise to the nearest multiple of 5. Examples: 47.6
	 * gives 48, 123.4 gives 24.68, rounded 25, times 5 is 125.
	 */
	public static int roundDistance(double dist)
	{
		return (int) (dist < 50 ? Math.round(dist) : Math.round(dist / 5) * 5);
	}
	
	/**
	 * Shifts every cost in r1 by the first cost of r2, then appends r2 without its first node,
	 * which is the shared joint. Example: r1 costs [30,10,0] with r2 starting at 20 become
	 * [50,30,20]. r1 is changed in place and r2 must not be empty.
	 */
	public static void appendRoute(ArrayList<RouteNode> r1, ArrayList<RouteNode> r2)
	{
		double correction = r2.get(0).getCost();
		for( int i = 0, n = r1.size(); i < n; i++ )
		{
			RouteNode node = r1.get(i);
			node.setCost(node.getCost() + correction);
		}
		
		r1.addAll(r2.subList(1, r2.size()));
	}
	
	/**
	 * The NavPoint timestamp is its construction time, not the time of the fix.
	 */
	private NavPoint createLocation(double latitude, double longitude, float accuracy, String standId)
	{
		Location location = new Location("EGCFMapManager");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(accuracy);
		return new NavPoint(location, null, standId);
	}
	
	/**
	 * Both the area and the stand lookup must find something; only the first result of each is
	 * used, and otherwise null is returned.
	 */
	private NavPoint findPoint(String id)
	{
		CursorRepository q = new IdListQuery(id);
		List areas = q.loadItems(LoadMode.LIST);
		q = new CardStandQuery(id);
		List stands = q.loadItems(LoadMode.LIST);
		if (areas.isEmpty() || stands.isEmpty()) {
			return null;
		} else {
			return createPoint((MapArea)areas.get(0), (Stand)stands.get(0), id);
		}
	}
	
	private NavPoint createPoint(MapArea p, Stand n, String placeId) {
		double[] latlon = new double[] { 0, 0 };
		Location location = new Location("EGCFMapManager");
		// Uses the centre of the area rectangle: posX 100 with width 40 gives x = 120, converted
		// in stand n's coordinate frame.
		GeoMath.screenToLatLng(p.getPosX() + p.getWidth() * 0.5f, p.getPosY() + p.getHeight() * 0.5f, latlon, n.getWidth(),
				n.getHeight(), n.getPolygon());
		location.setLatitude(latlon[0]);
		location.setLongitude(latlon[1]);
		return new NavPoint(location, placeId, n.getId());
	}
	
	/**
	 * Builds NavPoints for the node at index and its neighbours; toNavPoint returns null past
	 * either end, so the first node gets no prev and the last no next. Without a route, without a
	 * current point or out of range, nothing changes and false is returned.
	 */
	private boolean selectIndex(int index)
	{
		if (route != null && currentPoint != null && index >= 0 && index < route.size())
		{
			RouteNode next = route.get(index);
			RouteNode afterNext = route.size() > index + 1 ? route.get(index + 1) : null;
			
			RouteNode prev = index - 1 >= 0 ? route.get(index - 1) : null;
			
			NavPoint nextPoint = toNavPoint(next, index);
			NavPoint afterNextPoint = toNavPoint(afterNext, index + 1);
			
			NavPoint prevPoint = toNavPoint(prev, index - 1);
			
			nextPoint.setNext(afterNextPoint);
			nextPoint.setPrev(prevPoint);
			setCurrent(nextPoint);
			
			for (Listener listener : listeners)
			{
				listener.onPointChanged(nextPoint);
			}
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Clears both staleness flags. With appendStart or resetCurrent, lastPoint and currentPoint
	 * are rebuilt from the first node, and targetPoint from the first node when resetCurrent is
	 * set, else from the last. The index is reset to 0 in every case, so currentPoint must already
	 * exist when neither flag is set.
	 */
	protected void setRoute(ArrayList<RouteNode> route, boolean appendStart, boolean resetCurrent)
	{
		this.route = route;
		needsRefresh = false;
		gpsLost = false;
		if (appendStart || resetCurrent)
		{
			lastPoint = new NavPoint(route.get(0).getSegment());
			currentPoint = new NavPoint(route.get(0).getSegment());
			targetPoint = new NavPoint(route.get(resetCurrent ? 0 : route.size() - 1).getSegment());
		}
		currentPoint.setIndex(0);
	}
	
	public void setWorkingRoute(ArrayList<RouteNode> route)
	{
		this.originalRoute = route;
		setRoute(originalRoute, false, true);
	}
	
	public boolean needsRestart()
	{
		return gpsLost;
	}
	
	public boolean needsRefresh()
	{
		return needsRefresh;
	}
	
	public boolean hasRoute()
	{
		return route != null;
	}
	
	public void addListener(Listener listener)
	{
		listeners.add( listener );
	}
	
	public void removeListener(Listener listener)
	{
		listeners.remove( listener );
	}
	
	/**
	 * A current point without a place, as built from coordinates or a route segment, requires a
	 * restart; one with a place only needs a refresh.
	 */
	public void markRouteStale()
	{
		if (getCurrentPoint() == null || getCurrentPoint().getPlace() == null)
		{
			gpsLost = true;
		}
		else
		{
			needsRefresh = true;
		}
	}
	
	public void clearFlags() {
		if (gpsLost || needsRefresh) {
			gpsLost = false;
			needsRefresh = false;
		}
	}
	
	public boolean isRecalculating()
	{
		return recalculating;
	}
	
	/**
	 * Throws unless a start and either a target or a selected stand exist; any previous task is
	 * cancelled and its route dropped before the new one starts.
	 */
	public void startNavigation()
	{
		if (currentPoint == null || (targetPoint == null && selectedStand == null)) { throw new RuntimeException("Insufficient data for navigation."); }
		cancelTask();
		task = new RouteTask();
		task.execute((Object)null);
	}
	
	public void addStand(PoiItem stand)
	{
		standsById.put(stand.getId(), stand);
	}
	
	public void removeStand(PoiItem stand)
	{
		standsById.remove(stand.getId());
	}
	
	public void clearStands()
	{
		standsById.clear();
	}
	
	/**
	 * Returns a fresh list on each call, so callers may add to it, as findStandsForUri does.
	 */
	public List<PoiItem> getStandList() {
		List<PoiItem> standList = new ArrayList<PoiItem>();
		for (PoiItem item : standsById.values()) {
			standList.add(item);
		}
		return standList;
	}
	
	/**
	 * Starts from the registered stands and appends every StandListQuery item whose type equals
	 * one of the URI's type strings parsed as integers. Example: types ["3","7"] add an item of
	 * type 7 once. A non-numeric type throws NumberFormatException, and a registered stand may
	 * appear twice.
	 */
	public List<PoiItem> findStandsForUri(Uri uri) {

		List<PoiItem> items = this.getStandList();
		if(items == null)
			items = new ArrayList<PoiItem>();
		
		List<String> types = UriUtils.getTypes(uri);
		
		ArrayList<Item> standList = new StandListQuery().loadItems(LoadMode.LIST);

		for (int i = 0; i < standList.size(); i++) {

			PoiItem pi = (PoiItem) standList.get(i);
			if (types != null && !types.isEmpty()) {
				for (int j = 0; j < types.size(); j++) {
					if (types.get(j) != null && !types.get(j).isEmpty()) {
						int type = Integer.valueOf(types.get(j));
						if (pi.getType() == type) {
							items.add(pi);
						}
					}
				}
			}
		}
		return items;
	}
	
	public RouteNode getRoutePoint(int index) {
		if (route != null && index >=0 && index < route.size()) {
			return route.get(index);
		} else {
			return null;
		}
	}

	/**
	 * Returns the position of a route node in the pixel coordinate space
	 * of the given stand's map.
	 */
	public PointF getPointOffset(RouteNode nodeInfo, Stand stand) {
		
		String standId = stand.getId();
		// On the root map the node's pos coordinates are used directly, and on the node's own
		// stand its origin coordinates.
		if (standId.equals(rootNode.getId())) {
			return new PointF(
					nodeInfo.getSegment().getPosX().floatValue(), 
					nodeInfo.getSegment().getPosY().floatValue());
		}
		if (standId.equals(nodeInfo.getSegment().getStandId())) {
			return new PointF(
					nodeInfo.getSegment().getOriginX().floatValue(), 
					nodeInfo.getSegment().getOriginY().floatValue());
		}
		// Otherwise the root position is converted to latitude and longitude and then projected
		// into the given stand's pixel space.
		double[] location = new double[2];
		GeoMath.screenToLatLng(nodeInfo.getSegment().getPosX(), 
				nodeInfo.getSegment().getPosY(), 
				location, 
				rootNode.getWidth(), rootNode.getHeight(), rootNode.getPolygon());
		float[] offset = new float[2];
		GeoMath.latLngToScreenWithFlag(location[0], location[1], offset, stand.getWidth(), stand.getHeight(), stand.getPolygon(), false);
		return new PointF(offset[0], offset[1]);
	}
	
	public boolean hasContentFor(Mode m) {
		Stand standRoot = getRootNode();
		if (standRoot == null) return false;
		
		// When product-stand relations are enabled, product favourites count first; otherwise, or
		// when there are none, company favourites decide. Other modes need only a root stand.
		if (m == Mode.FAVOURITES) {
			if (SymeVexCFApp.getInstance().hasProductStandRelationsEnabled() &&
				ExhibitorSync.getInstance().buildSummary(ProductItem.class, null).getCount() > 0) {
				return true;
			} else if (ExhibitorSync.getInstance().buildSummary(Company.class, null).getCount() > 0) {
				return true;
			} else {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Synchronized with updateLocation and setCurrent, so the point is read consistently with a
	 * concurrent location update.
	 */
	public synchronized NavPoint getNavPoint(boolean gps)
	{
		if (gps && !isLocationStale())
		{
			return gpsPoint;
		}
		return currentPoint;
	}
	
	/**
	 * Returns the live route list, not a copy, when one exists.
	 */
	public List<RouteNode> getRouteOrEmpty()
	{
		ArrayList<RouteNode> emptyRoute = new ArrayList<RouteNode>();
		return hasRoute() ? route : emptyRoute;
	}
	
	public NavPoint getGpsPoint()
	{
		return gpsPoint;
	}
	
	public NavPoint getCurrentPoint()
	{
		return getNavPoint(false);
	}
	
	public NavPoint getDestination()
	{
		return targetPoint;
	}
	
	/**
	 * Requires a route; returns the first node's cost.
	 */
	public double getFirstDistance()
	{
		return route.get(0).getCost();
	}

	
	/**
	 * Scans forward from the node after the current index and returns the first non-null label, or
	 * null when none is left.
	 */
	public String getNextTitle()
	{
		int startIndex = currentPoint.getIndex();
		int index = startIndex + 1;

		while (index < route.size()) {
			if (route.get(index).getLabel() != null) {
				return route.get(index).getLabel();
			}
			index++;
		}
		
		return null;
	}
	
	/**
	 * Counts 1 for entering plus one per interior node that is not the middle of a detour.
	 * Example: five nodes, interior indices 1 to 3, with index 2 a detour middle, give 1 + 2 = 3.
	 */
	public int countAllSegments()
	{
		int startIndex = 1;
		int result = 1; // enter
		while( startIndex < route.size() - 1 ) {
			RouteNode curr = route.get(startIndex - 1);
			RouteNode next = route.get(startIndex);
			RouteNode nextNext = route.get(startIndex + 1);
			if (isDetour(curr, next, nextNext)) {
				// ignore
			} else {
				result++;
			}
			startIndex++;
		}

		return result;
	}


	/**
	 * The same count, limited to the nodes before the current index.
	 */
	public int countSegments() {
		int startIndex = 1;
		int result = 1; // enter
		int endIndex = getCurrentPoint().getIndex();
		while( startIndex < endIndex) {
			RouteNode curr = route.get(startIndex - 1);
			RouteNode next = route.get(startIndex);
			RouteNode nextNext = route.get(startIndex + 1);
			if (isDetour(curr, next, nextNext)) {
				// ignore
			} else {
				result++;
			}
			startIndex++;
		}

		return result;
	}
	
	/**
	 * Root-map nodes convert their pos coordinates and others their origin, matching
	 * getPointOffset. A null node gives null, which selectIndex relies on at both route ends.
	 */
	protected NavPoint toNavPoint(RouteNode node, int index)
	{
		if (node != null)
		{
			Location location = new Location("EGCFMapManager");
			double[] latlon = new double[] { 0, 0 };
			Stand stand = (Stand)new MapQuery().loadItem(LoadMode.LIST, node.getSegment().getStandId());
			if (stand.getId().equals(rootNode.getId())) {
				GeoMath.screenToLatLng(node.getSegment().getPosX(), node.getSegment().getPosY(), latlon, stand.getWidth(),
						stand.getHeight(), stand.getPolygon());
			} else {
				GeoMath.screenToLatLng(node.getSegment().getOriginX(), node.getSegment().getOriginY(), latlon, stand.getWidth(),
						stand.getHeight(), stand.getPolygon());
			}
			
			location.setLatitude(latlon[0]);
			location.setLongitude(latlon[1]);
			
			NavPoint result = new NavPoint(location, null, stand.getId());
			result.setIndex(index);
			
			return result;
		}
		return null;
	}


	public Stand getRootNode() {
		return rootNode;
	}
	
	/**
	 * Null until loadStands has run.
	 */
	public String getStandName(MapArea point) {
		return pointStandNames != null ? pointStandNames.get(point) : null;
	}

	public ArrayList<RouteNode> getOriginalRoute() {
		return originalRoute;
	}
	
	public NavPoint getLastPoint() {
		return lastPoint;
	}

	public void clearCurrent()
	{
		currentPoint = null;
	}

	// The destination becomes the current point and the route is dropped
	public void resetRoute()
	{
		// selectedStand is cleared too, so the next startNavigation needs a new target from
		// selectPoint or selectItem; listeners get onReset.
		route = null;
		currentPoint = getDestination();
		targetPoint = null;
		selectedStand = null;
		for (Listener listener : listeners)
		{
			listener.onReset();
		}
	}

	public synchronized void updateLocation(double latitude, double longitude, String standId, float accuracy)
	{
		// The new fix is timestamped now, so the age test in isLocationStale passes; only a
		// current point set within 30 seconds, or a staleness flag, keeps listeners from being
		// told.
		gpsPoint = createLocation(latitude, longitude, accuracy, standId);

		if (!isLocationStale() && !needsRestart() && !needsRefresh())
		{
			for (Listener listener : listeners)
			{
				listener.onPointSelected(gpsPoint);
			}
		}
	}

	public synchronized void setCurrent(NavPoint point)
	{
		this.currentPoint = point;
	}

	/**
	 * doInBackground runs on a worker thread and reads and writes the manager's fields directly;
	 * onPostExecute runs on the main thread.
	 */
	private final class RouteTask extends AsyncTask<Object, Object, Object>
	{
		@Override
		protected Object doInBackground(Object... params)
		{
			lastPoint =  currentPoint;
			if (selectedStand != null)
			{
				ArrayList<RouteNode> result = null;
				try
				{
					// Exceptions from the finder are logged, and a route is returned only if a
					// target point was resolved.
					BestRouteFinder finder = new BestRouteFinder(currentPoint.getPlace(), selectedStand);
					result = finder.findBestRoute(true, AppSettings.getNavigationType());
					MapArea node = finder.getBestNode();
					if (node != null)
					{
						// The target is first looked up by the best node's id; failing that, it is
						// built from the centre of that area on its stand and titled with the
						// selected stand's name.
						targetPoint = findPoint(node.getId());
						if (targetPoint == null) {
							Stand stand = (Stand) new MapQuery().loadItem(LoadMode.LIST, node.getStandId());
							targetPoint = createPoint(node, stand, node.getId());
							targetPoint.title = selectedStand.getName();
						}
					}	
				}
				catch (Exception e)
				{
					AppLogger.error(e);
				}
				return targetPoint != null ? result : null;
			}
			else if (currentPoint != null && targetPoint != null)
			{
				return new PathFinder(currentPoint.getPlace(), targetPoint.getPlace()).findRoute(true, AppSettings.getNavigationType());
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// A null or non-list result stores a null route, so hasRoute becomes false; listeners
			// still get onRouteReady and must check hasRoute.
			ArrayList<RouteNode> route = null;
			if (result != null && result instanceof ArrayList<?>)
			{
				route = (ArrayList<RouteNode>) result;
			}
			
			AnalyticsTracker.getInstance().trackRouting(lastPoint, targetPoint);
			
			setRouteOnly(route);
			
			for (Listener listener : listeners)
			{
				listener.onRouteReady();
			}
			
			task = null;
		}
	}
	
	/**
	 * Acts only on a RUNNING task; a pending or finished task and the current route are left
	 * alone, whereas cancelTask always clears the route.
	 */
	public void cancelRouteTask()
	{
		if (task != null && task.getStatus() == AsyncTask.Status.RUNNING)
		{
			task.cancel(false);
			route = null;
		}
	}
	
	public void setRouteOnly(ArrayList<RouteNode> result)
	{
		setRoute(result, false, false);
	}
	
	public void setRecalculating(boolean value)
	{
		this.recalculating = value;
	}
	
	/**
	 * Rebuilds the start points from the first node and sets the target to the last node.
	 */
	public void setRouteWithStart(ArrayList<RouteNode> result)
	{
		setRoute(result, true, false);
	}
	
	public void setNeedsRestart() {
		gpsLost = true;
	}

	/**
	 * A place that findPoint cannot resolve sets the current point to null; analytics are recorded
	 * only for a resolved point.
	 */
	public void navigateTo(String placeId)
	{
		cancelRouteTask();
		setCurrent(findPoint(placeId));
		if (currentPoint != null)
		{
			AnalyticsTracker.getInstance().trackMapLocation(currentPoint);
		}
	}

	/**
	 * A Company navigates by its stand id, any other item by its own id.
	 */
	public void navigateToItem(BaseItem item)
	{
		String place = null;
		if( item instanceof Company )
		{
			Company exhibitor = (Company)item;
			place = exhibitor.getStandId();
		}
		else
		{
			place = item.getId();
		}
		
		if( place != null )
			navigateTo(place);
	}
	
	/**
	 * Resolving the target by id and clearing selectedStand make RouteTask use PathFinder. An
	 * app.model3.Company is fetched as a full Company before its title and POI are attached; an
	 * app.exhibitor Company is used as given. Both are attached only when the target was found.
	 */
	public void selectPoint(String currentStand, Object object)
	{
		cancelTask();
		targetPoint = findPoint(currentStand);
		selectedStand = null;
		if (targetPoint != null && object instanceof app.model3.Company)
		{
			app.model3.Company item = (app.model3.Company)object;
			Company exhibitor = RequestFactory.fetchCompany(item.getId());
			targetPoint.setTitle(exhibitor.getTitle());
			targetPoint.setPoi(exhibitor);
		}
		else if (targetPoint != null && object instanceof Company)
		{
			Company exhibitor = (Company)object;
			targetPoint.setTitle(exhibitor.getTitle());
			targetPoint.setPoi(exhibitor);
		}
	}
	
	/**
	 * A PoiItem only becomes selectedStand and leaves targetPoint and any running task untouched;
	 * RouteTask checks selectedStand first, so it takes precedence. Other items go through
	 * selectPoint, which clears selectedStand.
	 */
	public void selectItem(BaseItem item)
	{
		String place = null;
		if (item instanceof PoiItem)
		{
			selectedStand = (PoiItem)item;
		}
		else if( item instanceof Company )
		{
			Company exhibitor = (Company)item;
			place = exhibitor.getStandId();
		}
		else
		{
			place = item.getId();
		}
		
		if( place != null )
			selectPoint(place, null);
	}

	/**
	 * Non-static inner class, so each point refers to the manager. It is built either from
	 * coordinates with an optional place label, which loads place and feature, or from a route
	 * segment, which sets info.
	 */
	public final class NavPoint
	{
		// Gemessene Locations mit Accuracy und Messzeit
		final Location location;
		
		final Stand node;
		final List<Stand> ancestors;
		
		// Punkt
		final Stand2 place;
		// Location-Info, sofern Punkt bereits mit Node bekannt
		final MapNode info;
		// Kartendaten
		final MapArea feature;
		
		/**
		 * Starts with n itself and follows parent ids through fetchSite until it returns null.
		 * Example: C inside B inside A gives [C, B, A].
		 */
		private List<Stand> collectAncestors(Stand n) {
			List<Stand> list = new ArrayList<Stand>();
			while(n != null) {
				list.add(n);
				n = RequestFactory.fetchSite(n.getParentId());
			}
			return list;
		}
		
		// Unsere Position auf der Strecke (wenn vorhanden)
		int index;
		
		/**
		 * Construction time in milliseconds, compared by isLocationStale against MIN_TIME_MS and
		 * MAX_STALE_MS.
		 */
		private long timestamp;
		
		// Punkt aus Koordinaten
		private NavPoint(Location loc, String label, String standId)
		{
			this.location = loc;
			this.node = RequestFactory.fetchSite(standId);
			this.ancestors = collectAncestors(this.node);
			this.index = -1;
			// TextUtils.isEmpty treats null and "" alike, so either leaves place and feature null.
			if (!TextUtils.isEmpty(label)) {
				this.place = (Stand2)new StandQuery2().loadItem(LoadMode.LIST, label);
				this.feature = (MapArea)RepositoryUtils.loadFirst(new IdListQuery(label), LoadMode.LIST);
			} else {
				this.place = null;
				this.feature = null;
			}
			this.info = null;
			this.timestamp = System.currentTimeMillis();
		}
		
		// Punkt aus einem Streckenabschnitt
		private NavPoint(MapNode info)
		{
			this.location = info.getLocation();
			this.node = RequestFactory.fetchSite(info.getStandId());
			this.ancestors = collectAncestors(this.node);
			this.index = -1;
			this.place = null;
			this.feature = null;
			this.info = info;
			this.timestamp = System.currentTimeMillis();
		}
		
		/**
		 * Attached by selectPoint when the target belongs to a company.
		 */
		BaseItem poi;

		public BaseItem getPoi() {
			return poi;
		}

		public Location getLocation()
		{
			return location;
		}
		
		public Stand getNode()
		{
			return node;
		}
		
		public int getIndex()
		{
			return index;
		}
		
		/**
		 * Linked by selectIndex to the neighbouring route points; null at the route ends.
		 */
		private NavPoint next, prev;

		private String title;
		
		public Location getNextLocation()
		{
			return next != null ? next.location : null;
		}
		
		public Location getPrevLocation()
		{
			return prev != null ? prev.location : null;
		}
		
		public Stand2 getPlace() {
			return place;
		}
		
		public long getTimestamp() {
			return timestamp;
		}
		
		public void setTitle(String title) {
			this.title = title;
		}
		
		public String getTitle() {
			// Falls back from the explicit title to the place title, then to the segment title,
			// and finally to an empty string.
			if (!TextUtils.isEmpty(title)) {
				return title;
			} else if (place != null) {
				return place.getTitle();
			} else if (info != null) {
				return info.getTitle();
			}
			return "";
		}

		public void setPoi(BaseItem poi)
		{
			this.poi = poi;
		}

		protected void setIndex(int index)
		{
			this.index = index;
		}
		
		public void setNext(NavPoint next) {
			this.next = next;
		}
		
		public void setPrev(NavPoint prev)
		{
			this.prev = prev;
		}

		/**
		 * Checks whether the given stand is this point's stand or one of
		 * its ancestors.
		 */
		public boolean containsNode(Stand node2) {
			// Compared by id, so a separately loaded Stand object with the same id matches.
			for(Stand ancestor : ancestors) {
				if (ancestor.getId().equals(node2.getId())) {
					return true;
				}
			}
			return false;
		}
	}

	public ItemCache getCache(Mode m) {
		switch(m) {
		// STAND and THEME pass null, which returns the shared stand cache without rebuilding;
		// FAVOURITES builds its cache on first use.
		case FAVOURITES: return getFavouritesRoute();
		case STAND: return setStandStop(null);
		case THEME: return setThemeRoute(null);
		default: return null;
		}
	}

	/**
	 * Builds or switches the cache for a mode; NONE does nothing.
	 */
	public void ensureMode(Mode m, List<String> owner) {
		switch(m) {
		case FAVOURITES: getFavouritesRoute(); break;
		case THEME: setThemeRoute(owner); break;
		case STAND: setStandStops(owner); break;
		}
	}
	
	@Override
	public void onActionRequested(String id, Class cls, Integer flags) {
		if (Company.class.equals(cls) || ProductItem.class.equals(cls)) {
			// Only company favourites are counted, also when a product changed.
			int fc = ExhibitorSync.getInstance().buildSummary(Company.class, null).getCount();

			if (fc == 1 || fc == 0) { // Favoritensymbol nur beim Übergang zwischen keinem und einem Anbieter aktualisieren
				for (Listener l : listeners) l.onModeChanged(Mode.FAVOURITES);
			}

			// Updated in place only when the favourites cache already exists; otherwise it is
			// built in full on its next use.
			if (favouritesRoute != null) {
				if (updateFavourites(id, cls, flags)) {
					// notify UI
					for (Listener l : listeners) l.onModeEnabled(Mode.FAVOURITES);
				}	
			}
		}
	}

	@Override
	public void onStateChanged(boolean refreshing) {
	}

	@Override
	public void onLoadStarted() {
	}

	@Override
	public void onLoadFinished() {
	}
	
	/**
	 * If the node just before the current one is a detour middle, it steps back two. Example: at
	 * index 5 with isDetour(route[3], route[4], route[5]) true, index 3 is selected. At index 0
	 * the step to -1 fails and returns false.
	 */
	public boolean moveBack() {
		if (route != null && currentPoint != null) {
			int index = currentPoint.getIndex();
			if (index > 1  && index < route.size()) {
				RouteNode prev = route.get(index - 2);
				RouteNode next = route.get(index - 1);
				RouteNode nextNext = route.get(index);
				if (isDetour(prev, next, nextNext)) {
					return selectIndex(currentPoint.getIndex() - 2);
				}
			}
			return selectIndex(currentPoint.getIndex() - 1);
		} else {
			return false;
		}
	}
	
	/**
	 * Mirrors moveBack: at index 2 with nodes 2, 3, 4 forming a detour, index 4 is selected. At
	 * the last node the step past the end returns false.
	 */
	public boolean advance() {
		if (route != null && currentPoint != null) {
			int index = currentPoint.getIndex();
			if (index + 2 < route.size()) {
				RouteNode curr = route.get(index);
				RouteNode next = route.get(index + 1);
				RouteNode nextNext = route.get(index + 2);
				if (isDetour(curr, next, nextNext)) {
					return selectIndex(currentPoint.getIndex() + 2);
				}
			}
			return selectIndex(currentPoint.getIndex() + 1);
		} else {
			return false;
		}
	}

	/**
	 * Private, so getInstance is the only way to create the manager; the root stand is loaded once
	 * here.
	 */
	private RouteMapManager()
	{		
		ArrayList<Item> roots = new MapQuery("-1", null).loadItems(LoadMode.LIST);
		this.rootNode = roots != null && roots.size() > 0 ? (Stand)roots.get(0) : null;
		this.listeners = new HashSet<Listener>();
	}
}
