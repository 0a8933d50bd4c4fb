/*
 * Shows one map as tiles with its inner maps overlaid, marks a selection and POI types on it, and
 * draws and steps through routes. A preload task fills the fields below in loadInBackground, which
 * resets them first, and onPreloadSuccess then pushes them into the TouchImageView. Taps, level
 * and POI choices, and dialog answers feed back either as a new URI through reloadFromUri or as
 * route calls on RouteMapManager. Its listener callbacks, registered only between onResume and
 * onPause, redraw the route and the step panel.
 */
package app.ui2;

import android.app.AlertDialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PointF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.bauma16.R;
import de.teldatix.android.eyeguidemap.lib.graphic.TouchImageView;

import app.api.ItemCache;
import app.api.RouteMapManager;
import app.data.MapArea;
import app.data.MapElementQuery2;
import app.data.MapQuery;
import app.data.Stand;
import app.data.Stand2;
import app.data.StandQuery2;
import app.data.StandsByElementIdsQuery;
import app.data.ThemeExhibitorQuery;
import app.database.CursorHelper;
import app.database.SqlDatabase;
import app.database.SqlStatement;
import app.dialog2.LocationSelectionDialog;
import app.dialog2.NavigationSelectionDialog;
import app.model2.BaseItem;
import app.model2.Item;
import app.model2.LoadMode;
import app.poi.PoiCategory;
import app.poi.PoiItem;
import app.poi.StandListQuery;
import app.roundtrip.RouteNode;
import app.settings.AppLogger;
import app.settings.AppSettings;
import app.shapes.MapShape;
import app.ui.HallLevelAdapter;
import app.ui.PoiAdapter;
import app.util.GeoMath;
import app.util.UriUtils;
import map.model.GeoMapper;
import map.tiles.TileMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The hall plan (app URI host uri_host_hall): one KARTEN map as tiles in a TouchImageView, with the
 * maps placed inside it (its children) as sub maps. The URI names what is marked: stand_id /
 * stand_list (with map_hint(s)), types (POI types), themeId (stands of a theme's exhibitors) or
 * highFavs (stands of favourites); "id" names the map, else the map of the first stand, else the
 * root map. Tapping an area opens the map inside it or the exhibitors at its stands. Routes are
 * chosen in NavigationSelectionDialog, computed by RouteMapManager, drawn on the plan and stepped
 * through; toiletType routes to the nearest POI of that type.
 */
public class HallPlanFragment extends BaseWebFragment implements TouchImageView.MapListener,
        RouteMapManager.Listener, NavigationSelectionDialog.NavigationListener,
        HallLevelAdapter.OnHallSelectedListener, PoiAdapter.OnPoiToggledListener,
        LocationSelectionDialog.LocationBridge {

    /**
     * Checked in this order, so the first non-empty parameter wins: a URI with both stand_id and
     * types reports stand_id.
     */
    private static final String[] SELECTION_PARAMS = {"stand_id", "stand_list", "types", "themeId", "highFavs"};

    private TouchImageView mapView;
    private TextView emptyView;
    private Button levelButton;
    private Button poiButton;
    private View navigateButton;
    private View routePanel;
    private TextView routeText;
    private ListPopupWindow levelPopup;

    /** What loadInBackground found for the URI; applied to the views in onPreloadSuccess. */
    private Stand currentMap;
    private List<TileMap> tileMaps = new ArrayList<>();
    /**
     * Sibling maps sorted highest floor first; levelIndex is currentMap's position among them, or
     * 0 when it is absent.
     */
    private Stand[] levels = new Stand[0];
    private int levelIndex;
    /**
     * Keyed by map id: the plain, marker-less shapes that make each shown map's elements tappable.
     */
    private final Map<String, List<map.model.MapArea>> tapAreas = new HashMap<>();
    /**
     * Keyed by map id: the selection's shapes, filled only when a cache was chosen for the
     * selection.
     */
    private final Map<String, List<map.model.MapArea>> markedAreas = new HashMap<>();
    /**
     * Keyed by POI type, then by map id; the keys of the outer map are the types currently shown.
     */
    private final Map<Integer, Map<String, List<map.model.MapArea>>> poiAreas = new HashMap<>();
    private PoiCategory[] poiCategories = new PoiCategory[0];
    /**
     * Set only for a stand selection, and then to the current map; it is the only map
     * applyMarkedAreas zooms to.
     */
    private String zoomMapId;
    /**
     * The POI named by toiletType; once a start point is known, a route to it is started.
     */
    private PoiItem nearestPoi;

    /**
     * The query parameter that carries the plan's selection, or null when the URI marks nothing.
     */
    public static String getSelectionParam(Uri uri) {
        if (uri != null) {
            for (String param : SELECTION_PARAMS) {
                if (!TextUtils.isEmpty(uri.getQueryParameter(param))) {
                    return param;
                }
            }
        }
        return null;
    }

    /**
     * True when the URI shows the same map as this fragment, so the fragment can be reused for it
     * through reloadFromUri.
     */
    public boolean isCurrentUri(Uri other) {
        // Only "id" is compared, so a different selection on the same map still counts as current;
        // two URIs that both lack an id also match.
        return uri != null && other != null && TextUtils.equals(uri.getQueryParameter("id"), other.getQueryParameter("id"));
    }

    /**
     * Shows the URI's map and selection in this fragment.
     */
    public void reloadFromUri(Uri newUri) {
        this.uri = newUri;
        if (getArguments() != null) {
            // Keeps the arguments in step, so a recreated fragment shows the new URI.
            getArguments().putString("uri", newUri.toString());
        }
        // Before the view exists, no load is started here.
        if (mapView != null) {
            // The running load is cancelled first, and the serial executor keeps loads from
            // overlapping, since they share the fields.
            cancelPreload();
            new PreloadTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }

    @Override
    protected boolean requiresLogin() {
        return false;
    }

    @Override
    protected boolean isReady() {
        return true;
    }

    @Override
    public int getLayoutId() {
        return 0;
    }

    @Override
    public void buildMenu(Menu menu) {
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hall_plan, container, false);
        mapView = view.findViewById(R.id.hall_plan_map);
        emptyView = view.findViewById(R.id.hall_plan_empty);
        levelButton = view.findViewById(R.id.hall_plan_levels);
        poiButton = view.findViewById(R.id.hall_plan_pois);
        navigateButton = view.findViewById(R.id.hall_plan_navigate);
        routePanel = view.findViewById(R.id.hall_plan_route_panel);
        routeText = view.findViewById(R.id.hall_plan_route_text);
        mapView.setMapListener(this);
        // Restores the map's zoom and position saved in onSaveInstanceState.
        if (savedInstanceState != null) {
            mapView.setRestoreBundle(savedInstanceState.getBundle("mapState"));
        }
        levelButton.setOnClickListener(v -> showLevels());
        poiButton.setOnClickListener(v -> showPois());
        navigateButton.setOnClickListener(v -> showNavigationDialog());
        view.findViewById(R.id.hall_plan_location).setOnClickListener(v -> showLocationDialog());
        // Next, back and close act on RouteMapManager directly; the view follows through its
        // listener callbacks.
        view.findViewById(R.id.hall_plan_route_next).setOnClickListener(v -> RouteMapManager.getInstance().advance());
        view.findViewById(R.id.hall_plan_route_back).setOnClickListener(v -> RouteMapManager.getInstance().moveBack());
        view.findViewById(R.id.hall_plan_route_close).setOnClickListener(v -> RouteMapManager.getInstance().resetRoute());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Route callbacks reach this fragment only while it is resumed.
        RouteMapManager.getInstance().addListener(this);
    }

    @Override
    public void onPause() {
        RouteMapManager.getInstance().removeListener(this);
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved before the tiles are loaded.
        if (mapView != null && mapView.getTileBitmapDrawable() != null) {
            outState.putBundle("mapState", mapView.getDrawableStateBundle());
        }
    }

    // ---------------------------------------------------------------- loading

    @Override
    protected void loadInBackground() throws Exception {
        RouteMapManager rmm = RouteMapManager.getInstance();
        List<String> standIds = UriUtils.getStandIds(uri);
        List<String> mapHints = UriUtils.getMapHints(uri);

        currentMap = findMap(rmm, standIds, mapHints);
        // Everything is reset before the early returns, so a failed load leaves tileMaps empty and
        // onPreloadSuccess shows the empty view.
        tileMaps = new ArrayList<>();
        tapAreas.clear();
        markedAreas.clear();
        poiAreas.clear();
        zoomMapId = null;
        nearestPoi = null;
        if (currentMap == null) {
            return;
        }

        // the map itself, then the maps placed inside it
        List<Stand> shown = new ArrayList<>();
        // Without tiles for the main map, nothing is shown.
        TileMap base = createTileMap(currentMap, null);
        if (base == null) {
            return;
        }
        tileMaps.add(base);
        shown.add(currentMap);
        // Inner maps lacking tiles or geo bounds are dropped; shown lists only the maps that made
        // it, and every later step covers just those.
        for (Item item : new MapQuery(currentMap.getId(), null).loadItems(LoadMode.LIST)) {
            Stand child = (Stand) item;
            TileMap sub = createTileMap(child, currentMap);
            if (sub != null) {
                tileMaps.add(sub);
                shown.add(child);
            }
        }
        for (Stand map : shown) {
            // A null marker keeps these shapes without marker or outline.
            tapAreas.put(map.getId(), toShapes(new MapElementQuery2(map.getId()).loadItems(LoadMode.LIST), null));
        }

        // the selection
        Map<String, String> labels = new HashMap<>();
        ItemCache cache = null;
        if (standIds != null && !standIds.isEmpty()) {
            // ensureMode is given the stand ids before the STAND cache is read.
            rmm.ensureMode(RouteMapManager.Mode.STAND, standIds);
            cache = rmm.getCache(RouteMapManager.Mode.STAND);
            for (String standId : standIds) {
                // Stand titles become the labels of the marked shapes.
                Stand2 stand = (Stand2) new StandQuery2().loadItem(LoadMode.LIST, standId);
                if (stand != null) {
                    labels.put(standId, stand.getTitle());
                }
            }
            // Only a stand selection zooms, and only on the displayed map.
            zoomMapId = currentMap.getId();
        } else if (!TextUtils.isEmpty(uri.getQueryParameter("themeId"))) {
            // The owner list starts with the theme id, followed by one stand id per exhibitor row,
            // with "" as the default.
            List<String> owner = new ArrayList<>();
            owner.add(uri.getQueryParameter("themeId"));
            SqlStatement q = ThemeExhibitorQuery.buildExhibitorsByTheme(uri.getQueryParameter("themeId"));
            Cursor c = SqlDatabase.getInstance().rawQuery(q.getSql(), q.getArgs());
            if (c != null) {
                while (c.moveToNext()) {
                    String standId = CursorHelper.getString(c, "STAND_ID", "");
                    owner.add(standId);
                    labels.put(standId, CursorHelper.getString(c, "NAME", ""));
                }
                // The cursor is closed after reading; a null cursor leaves only the theme id in
                // the owner list.
                c.close();
            }
            rmm.ensureMode(RouteMapManager.Mode.THEME, owner);
            cache = rmm.getCache(RouteMapManager.Mode.THEME);
        } else if (!TextUtils.isEmpty(uri.getQueryParameter("highFavs"))) {
            // Favourites use their cache as is, without ensureMode and without labels.
            cache = rmm.getCache(RouteMapManager.Mode.FAVOURITES);
        }
        if (cache != null) {
            for (Stand map : shown) {
                List<map.model.MapArea> shapes = new ArrayList<>();
                Iterable<MapArea> items = cache.getItems(map.getId());
                if (items != null) {
                    for (MapArea area : items) {
                        MapShape shape = area.createShape();
                        String standName = rmm.getStandName(area);
                        // The value getStandName returns is looked up among the collected stand
                        // ids; no match, or no name, leaves the shape unlabelled.
                        shape.setLabel(standName != null ? labels.get(standName) : null);
                        shapes.add(shape);
                    }
                }
                markedAreas.put(map.getId(), shapes);
            }
        }

        // POI types: those on this map are offered, those in the URI are shown
        List<String> types = UriUtils.getTypes(uri);
        List<PoiCategory> categories = new ArrayList<>();
        for (Item item : new StandListQuery().loadItems(LoadMode.LIST)) {
            PoiItem poi = (PoiItem) item;
            // Counted on the displayed map only. A type with no element there is not offered,
            // though URI types are still loaded for all shown maps.
            int count = new MapElementQuery2(currentMap.getId(), poi.getType()).count();
            if (count > 0) {
                categories.add(new PoiCategory(poi, count));
            }
            // URI types are matched by type id, while poiAreas is keyed by type.
            if (types != null && types.contains(poi.getTypeId())) {
                poiAreas.put(poi.getType(), loadPoiAreas(poi, shown));
            }
        }
        poiCategories = categories.toArray(new PoiCategory[0]);

        // levels: the maps beside this one under the same parent, top floor first
        List<Stand> siblings = new ArrayList<>();
        for (Item item : new MapQuery(currentMap.getParentId(), null).loadItems(LoadMode.LIST)) {
            siblings.add((Stand) item);
        }
        // Highest floor first: floors 0, 2 and 1 become 2, 1, 0.
        Collections.sort(siblings, (a, b) -> Float.compare(b.getFloor(), a.getFloor()));
        levels = siblings.toArray(new Stand[0]);
        // indexOf gives -1 when the current map is not among its siblings; max turns that into 0.
        levelIndex = Math.max(0, siblings.indexOf(currentMap));

        String toiletType = uri.getQueryParameter("toiletType");
        if (!TextUtils.isEmpty(toiletType)) {
            nearestPoi = (PoiItem) new StandListQuery().loadItem(LoadMode.LIST, toiletType);
        }
    }

    /**
     * The "id" map, else the first map hint, else the map holding the first stand, else the root
     * map.
     */
    private Stand findMap(RouteMapManager rmm, List<String> standIds, List<String> mapHints) {
        String mapId = uri != null ? uri.getQueryParameter("id") : null;
        // For example, no id but map hints [a, b] tries a; if no map has that id, the map of the
        // first stand is used, then the root node.
        if (TextUtils.isEmpty(mapId) && mapHints != null && !mapHints.isEmpty()) {
            mapId = mapHints.get(0);
        }
        if (!TextUtils.isEmpty(mapId)) {
            Stand map = (Stand) new MapQuery().loadItem(LoadMode.LIST, mapId);
            if (map != null) {
                return map;
            }
        }
        if (standIds != null && !standIds.isEmpty()) {
            List<Item> maps = new app.data.CardStandQuery(standIds).loadItems(LoadMode.LIST);
            // The first map holding any of the stands is used.
            if (!maps.isEmpty()) {
                return (Stand) maps.get(0);
            }
        }
        return rmm.getRootNode();
    }

    /**
     * The tiles of a map, or null when its tile files are missing. A sub map is placed by its geo
     * bounds in the pixels of its parent; without bounds on both it is left out.
     */
    private TileMap createTileMap(Stand map, Stand parent) {
        if (TextUtils.isEmpty(map.getMapFile()) || map.getWidth() <= 0 || map.getHeight() <= 0) {
            return null;
        }
        // A sub map can only be placed when both it and its parent have geo bounds.
        if (parent != null && (!map.hasBounds() || !parent.hasBounds())) {
            return null;
        }
        File[][] tiles = StorageManager.INSTANCE.getMapTileGrid(map.getMapFile(), map.getWidth(), map.getHeight());
        // One missing tile file drops the whole map.
        for (File[] column : tiles) {
            for (File tile : column) {
                if (!tile.exists()) {
                    AppLogger.info("missing map tile " + tile);
                    return null;
                }
            }
        }
        GeoMapper mapper = map.hasBounds() ? new GeoMapper(map.getPolygon()) : null;
        TileMap tileMap = new TileMap(map.getId(), tiles, mapper, map.getRotation().floatValue());
        if (parent != null) {
            // Three corners of the sub map are carried into parent pixels, and the top-left corner
            // becomes the offset.
            PointF origin = GeoMath.convertScreenPoint(0, 0, map, parent);
            PointF right = GeoMath.convertScreenPoint(map.getWidth(), 0, map, parent);
            PointF down = GeoMath.convertScreenPoint(0, map.getHeight(), map, parent);
            tileMap.setOffsetX(origin.x);
            tileMap.setOffsetY(origin.y);
            // Edge lengths, not their x or y parts, give the scale, so rotation does not shrink
            // it: a 1000-wide map whose top edge runs from (200,100) to (700,100) gets 500 / 1000
            // = 0.5.
            tileMap.setScaleX((float) Math.hypot(right.x - origin.x, right.y - origin.y) / map.getWidth());
            tileMap.setScaleY((float) Math.hypot(down.x - origin.x, down.y - origin.y) / map.getHeight());
        } else {
            tileMap.setScaleX(1f);
            tileMap.setScaleY(1f);
        }
        return tileMap;
    }

    private List<map.model.MapArea> toShapes(List<Item> areas, Bitmap marker) {
        List<map.model.MapArea> shapes = new ArrayList<>();
        for (Item item : areas) {
            MapShape shape = ((MapArea) item).createShape();
            // With a marker the shape shows marker and outline; without one, both are hidden, as
            // for plain tap areas.
            shape.setMarkerVisible(marker != null);
            shape.setMarkerBitmap(marker);
            shape.setOutlineVisible(marker != null);
            shapes.add(shape);
        }
        return shapes;
    }

    private Map<String, List<map.model.MapArea>> loadPoiAreas(PoiItem poi, List<Stand> maps) {
        // The icon may be null; the shapes then still show a marker, with no bitmap set.
        Bitmap icon = SymeVexCFApp.getInstance().getBitmapCache().loadBitmap(poi.getImageKey());
        Map<String, List<map.model.MapArea>> byMap = new HashMap<>();
        for (Stand map : maps) {
            List<map.model.MapArea> shapes = toShapes(new MapElementQuery2(map.getId(), poi.getType()).loadItems(LoadMode.LIST), icon);
            for (map.model.MapArea shape : shapes) {
                if (icon == null) {
                    shape.setMarkerVisible(true);
                }
                shape.setLabel(poi.getName());
            }
            // Every map gets an entry, possibly empty; applyMarkedAreas skips empty lists.
            byMap.put(map.getId(), shapes);
        }
        return byMap;
    }

    @Override
    protected void onPreloadSuccess() {
        // The view may have been destroyed while loading.
        if (mapView == null) {
            return;
        }
        if (currentMap == null || tileMaps.isEmpty()) {
            mapView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            return;
        }
        mapView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        mapView.setMaps(tileMaps);
        mapView.selectMap(currentMap.getId());
        // Tap areas are attached by map id, after the maps they refer to are set.
        mapView.loadSubMaps();
        for (Map.Entry<String, List<map.model.MapArea>> entry : tapAreas.entrySet()) {
            mapView.setAreasForMap(entry.getKey(), entry.getValue());
        }
        applyMarkedAreas();
        // A non-empty title wins over the map's name.
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        } else {
            setTitle(currentMap.getName());
        }

        // The level picker is shown only when there is more than one sibling map.
        levelButton.setVisibility(levels.length > 1 ? View.VISIBLE : View.GONE);
        levelButton.setText(currentMap.getName());
        poiButton.setVisibility(poiCategories.length > 0 ? View.VISIBLE : View.GONE);

        RouteMapManager rmm = RouteMapManager.getInstance();
        List<String> standIds = UriUtils.getStandIds(uri);
        if (standIds != null && standIds.size() == 1) {
            // a single stand becomes the route target the navigation dialog starts with
            rmm.selectPoint(standIds.get(0), null);
            revealNavigateButton();
        }
        // With a known start, the route to the POI starts at once; otherwise the location dialog
        // asks for one, and onLocationChosen then starts the route because nearestPoi is set.
        if (nearestPoi != null) {
            rmm.selectItem(nearestPoi);
            if (rmm.getCurrentPoint() != null) {
                rmm.startNavigation();
            } else {
                showLocationDialog();
            }
        }
        RouteMapManager.NavPoint gps = rmm.getGpsPoint();
        // A known GPS position is shown at once.
        if (gps != null && gps.getLocation() != null) {
            showLocation(gps.getLocation());
        }
        // A route computed earlier, for example before a reload, is drawn again.
        if (rmm.hasRoute()) {
            onRouteReady();
        }
    }

    /**
     * Marks the selection and the shown POI types; zooms to the selection on the current map.
     */
    private void applyMarkedAreas() {
        // Cleared first so that POI types switched off and a previous selection disappear.
        mapView.clearMarkedAreas();
        for (Map.Entry<String, List<map.model.MapArea>> entry : markedAreas.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                mapView.addMarkedAreas(entry.getKey(), entry.getValue(), entry.getKey().equals(zoomMapId));
            }
        }
        for (Map<String, List<map.model.MapArea>> byMap : poiAreas.values()) {
            for (Map.Entry<String, List<map.model.MapArea>> entry : byMap.entrySet()) {
                if (!entry.getValue().isEmpty()) {
                    mapView.addMarkedAreas(entry.getKey(), entry.getValue(), false);
                }
            }
        }
        // postInvalidate works from any thread, and the marks show on the next frame.
        mapView.postInvalidate();
    }

    private void revealNavigateButton() {
        // Starts invisible and fades in over 300 ms; FadeInAnimatorListener is given the fragment
        // and the button.
        navigateButton.setAlpha(0f);
        navigateButton.animate().alpha(1f).setDuration(300).setListener(new FadeInAnimatorListener(this, navigateButton));
    }

    /**
     * One turn of the view, to draw the eye to it.
     */
    void spinView(View view) {
        if (isAdded()) {
            // isAdded keeps the animation from starting after the fragment has left.
            // setListener(null) drops the fade-in listener, which a view's animator otherwise
            // keeps for later animations.
            view.animate().rotationBy(360f).setDuration(600).setListener(null);
        }
    }

    @Override
    protected void refreshUi() {
        super.refreshUi();
        updateRoutePanel();
    }

    // ---------------------------------------------------------------- map callbacks

    @Override
    public void onZoomChanged(boolean isZoomedIn) {
    }

    /**
     * A tapped area that holds maps opens the first of them; otherwise the exhibitors at its
     * stands are opened (a stand with its own info link opens that link).
     */
    @Override
    public void onAreaSelected(List<map.model.MapArea> areas) {
        List<String> elementIds = new ArrayList<>();
        for (map.model.MapArea area : areas) {
            elementIds.add(area.getId());
        }
        // The tapped areas flash blue on the current map before anything opens.
        mapView.setFlashAreas(mapView.getCurrentMapId(), areas, Color.BLUE);
        // Element ids are joined with '|' (a and b become "a|b") to find maps placed on any tapped
        // element.
        List<Item> maps = new MapQuery(null, TextUtils.join("|", elementIds)).loadItems(LoadMode.LIST);
        if (!maps.isEmpty()) {
            Stand inner = (Stand) maps.get(0);
            listener.openUri(UriUtils.bookmarkUri(inner.getId(), inner.getName()));
            return;
        }
        List<Item> stands = new StandsByElementIdsQuery(elementIds).loadItems(LoadMode.LIST);
        if (stands.isEmpty()) {
            return;
        }
        Stand2 first = (Stand2) stands.get(0);
        // A lone stand with an info URI opens that URI; several stands, or one without it, open a
        // URI for all of them titled with the first stand's title.
        if (stands.size() == 1 && first.getInfoUri() != null) {
            listener.openUri(first.getInfoUri());
            return;
        }
        String[] ids = new String[stands.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = stands.get(i).getId();
        }
        listener.openUri(UriUtils.atStandsUri(ids, first.getTitle()));
    }

    /**
     * A numbered stop of the route names its stand.
     */
    @Override
    public void onHotspotSelected(map.model.Hotspot selectedHotspot) {
        // For example, stop 3 labelled "Hall A" shows "3. Hall A".
        Toast.makeText(getContext(), selectedHotspot.getNumber() + ". " + selectedHotspot.getLabel(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onViewChanged() {
    }

    @Override
    public void onTapEmpty() {
    }

    // ---------------------------------------------------------------- levels and POIs

    private void showLevels() {
        if (levels.length == 0) {
            return;
        }
        // levelIndex marks the current level in the popup, whose width is measured from its rows.
        HallLevelAdapter adapter = new HallLevelAdapter(getContext(), levelIndex, levels, this);
        levelPopup = new ListPopupWindow(getContext());
        levelPopup.setAdapter(adapter);
        levelPopup.setAnchorView(levelButton);
        levelPopup.setWidth(adapter.measureWidth(getResources().getDisplayMetrics()));
        levelPopup.show();
    }

    @Override
    public void onHallSelected(Stand hall) {
        if (levelPopup != null) {
            levelPopup.dismiss();
        }
        // Only "id" changes, so the URI's selection and POI types carry over to the new level.
        reloadFromUri(UriUtils.withQueryParam(uri, "id", hall.getId()));
    }

    private void showPois() {
        PoiAdapter adapter = new PoiAdapter(getContext(), poiCategories);
        // Types already shown start checked.
        for (Integer type : poiAreas.keySet()) {
            adapter.checkById(type);
        }
        adapter.setOnToggleListener(this);
        ListView list = new ListView(getContext());
        list.setAdapter(adapter);
        showDialog(new AlertDialog.Builder(getContext()).setTitle(R.string.pois_text).setView(list)
                .setPositiveButton(android.R.string.ok, null).create());
    }

    @Override
    public void onToggled(PoiCategory poi, boolean checked) {
        if (checked) {
            List<Stand> maps = new ArrayList<>();
            for (TileMap tileMap : tileMaps) {
                // Tile maps are named by map id, so this reloads the shown maps and the new type
                // covers each of them.
                maps.add((Stand) new MapQuery().loadItem(LoadMode.LIST, tileMap.getName()));
            }
            poiAreas.put(poi.getId(), loadPoiAreas(poi.getPoi(), maps));
        } else {
            poiAreas.remove(poi.getId());
        }
        applyMarkedAreas();
    }

    // ---------------------------------------------------------------- routes

    private void showNavigationDialog() {
        new NavigationSelectionDialog().setListener(this).show(getChildFragmentManager(), "navigation");
    }

    @Override
    public void onNavigationRequested(BaseItem origin, BaseItem destination, boolean barrierFree) {
        // Stored before the route is requested.
        AppSettings.setBarrierFreeNavigationEnabled(barrierFree);
        RouteMapManager rmm = RouteMapManager.getInstance();
        rmm.navigateToItem(origin);
        rmm.selectItem(destination);
        // Without a start point, no route is computed.
        if (rmm.getCurrentPoint() == null) {
            Toast.makeText(getContext(), R.string.route_no_stand, Toast.LENGTH_SHORT).show();
            return;
        }
        // The route arrives later through onRouteReady.
        rmm.startNavigation();
    }

    @Override
    public void onRouteReady() {
        // Closes the dialog shown under the tag "navigation"; state loss is allowed because the
        // callback may come after state is saved.
        androidx.fragment.app.Fragment dialog = getChildFragmentManager().findFragmentByTag("navigation");
        if (dialog instanceof NavigationSelectionDialog) {
            ((NavigationSelectionDialog) dialog).dismissAllowingStateLoss();
        }
        RouteMapManager rmm = RouteMapManager.getInstance();
        List<RouteNode> route = rmm.getRouteOrEmpty();
        // The dialog is closed even when there is no map to draw on.
        if (mapView == null || currentMap == null) {
            return;
        }
        // An empty route clears the drawing and shows the route_no_stand message.
        if (route.isEmpty()) {
            mapView.setNavigationPaths(null, null);
            Toast.makeText(getContext(), R.string.route_no_stand, Toast.LENGTH_SHORT).show();
            updateRoutePanel();
            return;
        }
        Path edges = new Path();
        Path nodes = new Path();
        // Stop circles get twice the path width as radius, for example 8 for a width of 4.
        float radius = mapView.getNavigationPathWidth() * 2f;
        for (int i = 0; i < route.size(); i++) {
            // Each node is placed in the displayed map's pixels; the first starts the line and the
            // rest extend it.
            PointF p = rmm.getPointOffset(route.get(i), currentMap);
            if (i == 0) {
                edges.moveTo(p.x, p.y);
            } else {
                edges.lineTo(p.x, p.y);
            }
            nodes.addCircle(p.x, p.y, radius, Path.Direction.CW);
        }
        mapView.setNavigationPaths(nodes, edges);
        // the named stops (round-trip stands) get numbered spots, where the plan has geo bounds
        List<map.model.Hotspot> stops = new ArrayList<>();
        for (RouteNode node : route) {
            // Hotspots are placed by geo location, so a map without bounds gets none; labelled
            // nodes are numbered 1, 2, 3 in route order.
            if (!TextUtils.isEmpty(node.getLabel()) && currentMap.hasBounds()) {
                stops.add(new map.model.Hotspot(node.getSegment().getLocation(), node.getSegment().getStandId(), null,
                        node.getLabel(), stops.size() + 1));
            }
        }
        // Null clears the spots when no stop qualifies.
        mapView.setHotspots(stops.isEmpty() ? null : stops);
        updateRoutePanel();
    }

    @Override
    public void onPointChanged(RouteMapManager.NavPoint point) {
        RouteMapManager rmm = RouteMapManager.getInstance();
        // The point's index picks the route node; when none is returned, zooming is skipped but
        // the panel still updates.
        RouteNode node = rmm.getRoutePoint(point.getIndex());
        if (node != null && mapView != null && currentMap != null) {
            // The plan zooms to the new step and, when the map has geo bounds, shows its location.
            mapView.zoomInAt(rmm.getPointOffset(node, currentMap));
            showLocation(point.getLocation());
        }
        updateRoutePanel();
    }

    @Override
    public void onPointSelected(RouteMapManager.NavPoint point) {
        if (point != null && point.getLocation() != null) {
            showLocation(point.getLocation());
        }
    }

    @Override
    public void onReset() {
        if (mapView != null) {
            // A reset removes both the path and the numbered stops.
            mapView.setNavigationPaths(null, null);
            mapView.setHotspots(null);
        }
        updateRoutePanel();
    }

    @Override
    public void onModeChanged(RouteMapManager.Mode mode) {
    }

    /**
     * A favourite was added or removed while favourites are shown: load them again.
     */
    @Override
    public void onModeEnabled(RouteMapManager.Mode mode) {
        // Only a plan showing favourites reloads, reusing its own URI.
        if (mode == RouteMapManager.Mode.FAVOURITES && uri != null && !TextUtils.isEmpty(uri.getQueryParameter("highFavs"))) {
            reloadFromUri(uri);
        }
    }

    private void showLocation(android.location.Location location) {
        // Showing a location needs the map's geo bounds and loaded tiles.
        if (mapView != null && currentMap != null && currentMap.hasBounds() && mapView.getTileBitmapDrawable() != null) {
            mapView.setShowLocationOnMap(true);
            mapView.setLocationManually(location);
        }
    }

    /**
     * Step n of m with the next named stop; hidden without a route.
     */
    private void updateRoutePanel() {
        if (routePanel == null) {
            return;
        }
        RouteMapManager rmm = RouteMapManager.getInstance();
        // Hidden unless a non-empty route and a current point exist.
        if (!rmm.hasRoute() || rmm.getRouteOrEmpty().isEmpty() || rmm.getCurrentPoint() == null) {
            routePanel.setVisibility(View.GONE);
            return;
        }
        routePanel.setVisibility(View.VISIBLE);
        String next = rmm.getNextTitle();
        // Without a named next stop, the destination's title is shown as the target.
        if (next == null && rmm.getDestination() != null) {
            next = getString(R.string.hall_plan_route_target, rmm.getDestination().getTitle());
        }
        // The distance to the next point, rounded by RouteMapManager, picks the plural form of the
        // meter text.
        int meters = RouteMapManager.roundDistance(rmm.getFirstDistance());
        // For example: step 2 of 5 and the next stop, then the distance on a second line.
        routeText.setText(getString(R.string.hall_plan_route_step, rmm.countSegments(), rmm.countAllSegments(),
                next != null ? next : "") + "\n"
                + getResources().getQuantityString(R.plurals.meter, meters, meters));
    }

    // ---------------------------------------------------------------- own location

    /**
     * The dialog's wheels start on the stand of the current point (restoreSelection); its pending
     * location would be a hall label, so none is given.
     */
    private void showLocationDialog() {
        showDialog(new LocationSelectionDialog(getContext(), null, this, null).configure());
    }

    @Override
    public String getLocationText() {
        RouteMapManager.NavPoint current = RouteMapManager.getInstance().getCurrentPoint();
        // An empty title counts as none.
        return current != null && !TextUtils.isEmpty(current.getTitle()) ? current.getTitle() : null;
    }

    @Override
    public boolean hasQrCode() {
        return false;
    }

    @Override
    public void onQrClicked() {
    }

    /**
     * The chosen booth becomes the route start; with a target already chosen the route is
     * computed at once.
     */
    @Override
    public LocationSelectionDialog.LocationAction onLocationChosen(String newLocationId, String newMapId, String newMapName) {
        RouteMapManager rmm = RouteMapManager.getInstance();
        rmm.navigateTo(newLocationId);
        RouteMapManager.NavPoint current = rmm.getCurrentPoint();
        // An unknown booth shows a message and returns IGNORE instead of DISMISS.
        if (current == null) {
            Toast.makeText(getContext(), R.string.route_no_stand, Toast.LENGTH_SHORT).show();
            return LocationSelectionDialog.LocationAction.IGNORE;
        }
        // The marker moves only when the booth lies on the displayed map.
        if (currentMap != null && currentMap.getId().equals(newMapId)) {
            showLocation(current.getLocation());
        }
        // A destination or a pending nearest POI turns the new start into a route at once.
        if (rmm.getDestination() != null || nearestPoi != null) {
            rmm.startNavigation();
        }
        return LocationSelectionDialog.LocationAction.DISMISS;
    }

    @Override
    public void onDialogCancelled() {
    }

    @Override
    public boolean hasLocationButton() {
        return false;
    }

    @Override
    public LocationSelectionDialog.LocationAction getButtonAction() {
        return LocationSelectionDialog.LocationAction.IGNORE;
    }

    @Override
    public String getLocationButtonText() {
        return null;
    }
}
