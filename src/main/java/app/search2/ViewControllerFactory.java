/*
 * Turns a navigation URI into the controller that loads and shows its list. createController,
 * reached through the lazily created shared instance, compares the URI host with host names
 * configured on the app object and hands off to the first matching create helper. Helpers then
 * choose by query parameters, path or persistent id. The topic-based helpers load the Topic first
 * and return EmptySearch when it is absent. A URI matching no branch ends in an exception.
 */
package app.search2;

import android.net.Uri;
import android.text.TextUtils;

import app.data.Stand2;
import app.exhibitor.Company;
import app.jobs.Job;
import app.model2.LoadMode;
import app.ordering.LabeledSectionComparator;
import app.ordering.SectionedTitleComparator;
import app.ordering.SortOrder;
import app.poi.PoiItem;
import app.query.ProductItem;
import app.settings.AppSettings;
import app.topics.Topic;
import app.topics.TopicQuery;
import app.util.FragmentRouter;
import app.util.UriUtils;
import app.vehicles.NoteItem;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;

final public class ViewControllerFactory {
    private static ViewControllerFactory instance;

    /**
     * Checked in order: selectDestination, navDialogCompanies, then a non-empty mainId; with none
     * of them the result is StandListScreen. A flag counts as set unless its value is "false" or
     * "0".
     */
    private SearchCallbacks createMainController(Uri uri, NavigationHost callback) {
        if (uri.getBooleanQueryParameter("selectDestination", false)) {
            return new RouteToStandScreen(uri, callback);
        } else if (uri.getBooleanQueryParameter("navDialogCompanies", false)) {
            // Within this helper, only this branch enables caching on its controller.
            return new FilteredResultList(uri, callback, false).setCacheEnabled(true);
        } else if (!TextUtils.isEmpty(uri.getQueryParameter("mainId"))) {
            return new RelatedListController(uri, callback);
        } else {
            return new StandListScreen(uri, callback);
        }
    }

    private SearchCallbacks createCompanyController(Uri uri, NavigationHost callback)
            throws Exception {
        String persistentId = FragmentRouter.getId(uri);

        // A missing persistent id is an error. An id with no matching topic yields EmptySearch,
        // and the other theme helpers follow the same rule.
        if (TextUtils.isEmpty(persistentId)) {
            throw new Exception(
                    "Uri does not contain persistent id " + uri.toString());
        }

        Topic topic = new TopicQuery(Company.class).loadItem(LoadMode.LIST, persistentId);
        if (topic == null) {
            return new EmptySearch(callback);
        }

        return new ThemeCompanySearch(topic, uri, callback);
    }

    private SearchCallbacks createListController(Uri uri, NavigationHost callback)
            throws Exception {
        String persistentId = FragmentRouter.getId(uri);

        if (TextUtils.isEmpty(persistentId)) {
            throw new Exception(
                    "Uri does not contain persistent id " + uri.toString());
        }

        Topic topic = new TopicQuery().loadItem(LoadMode.LIST, persistentId);
        if (topic == null) {
            return new EmptySearch(callback);
        }

        // Counts the content types the topic carries. Example: a lectures-only topic gives 1 and
        // goes to createSubsetController. A topic with companies and jobs gives 2, and one with
        // none gives 0; both get the mixed SearchListController.
        int typeCount = (topic.isHatCompanies() ? 1 : 0) + (topic.isHatLectures() ? 1 : 0) +
                (topic.isHatProducts() ? 1 : 0) + (topic.isHatVehicles() ? 1 : 0) +
                (topic.isHatJobs() ? 1 : 0);

        if (typeCount == 1) {
            // Each delegate reads the persistent id again and reloads the topic through its own
            // entity-specific TopicQuery.
            if (topic.isHatCompanies()) {
                return createCompanyController(uri, callback);
            } else if (topic.isHatLectures()) {
                return createSubsetController(uri, callback);
            } else if (topic.isHatProducts()) {
                return createRoomController(uri, callback);
            } else if (topic.isHatVehicles()) {
                return createDevicePlanController(uri, callback);
            } else if (topic.isHatJobs()) {
                return createSpecialController(uri, callback);
            }
        }

        return new SearchListController(topic, uri, callback);
    }

    private SearchCallbacks createSpecialController(Uri uri, NavigationHost callback)
            throws Exception {
        String persistentId = FragmentRouter.getId(uri);

        if (TextUtils.isEmpty(persistentId)) {
            throw new Exception(
                    "Uri does not contain persistent id " + uri.toString());
        }

        Topic topic = new TopicQuery(Job.class).loadItem(LoadMode.LIST, persistentId);
        if (topic == null) {
            return new EmptySearch(callback);
        }

        return new ThemeSearchScreen(topic, uri, callback);
    }

    private SearchCallbacks createCompanyLinkController(Uri uri, NavigationHost callback) {
        String companyId = uri.getQueryParameter("companyId");
        // Only a missing companyId selects CustomListController; an empty value still counts as
        // present.
        if (companyId != null) {
            return new CompanyListController(companyId, uri, callback);
        } else {
            return new CustomListController(uri, callback);
        }
    }

    private SearchCallbacks createInnovationController(Uri uri, NavigationHost callback) {
        // Stays null when the URI has no innovation parameter; otherwise it holds that parameter's
        // boolean value.
        Boolean filter = null;

        String companyId = uri.getQueryParameter("companyId");
        if (companyId != null) {
            if (uri.getQueryParameter("innovation") != null) {
                filter = uri.getBooleanQueryParameter("innovation", false);
            }

            return new SearchResultController(companyId, filter, uri, callback);
        } else {
            // Without a companyId, an innovationHall value selects KeywordListController, and its
            // absence selects FilterableListController.
            String innovationKey = uri.getQueryParameter("innovationHall");
            if (innovationKey != null) {
                return new KeywordListController(innovationKey, uri, callback);
            } else {
                return new FilterableListController(uri, callback);
            }
        }
    }

    private SearchCallbacks createRoomController(Uri uri, NavigationHost callback)
            throws Exception {
        String persistentId = FragmentRouter.getId(uri);

        if (TextUtils.isEmpty(persistentId)) {
            throw new Exception(
                    "Uri does not contain persistent id " + uri.toString());
        }

        // The persistent id is required even when a companyId skips the topic lookup, because
        // PairListController receives both.
        String companyId = uri.getQueryParameter("companyId");
        if (!TextUtils.isEmpty(companyId)) {
            return new PairListController(companyId, persistentId, uri, callback);
        } else {
            Topic topic =
                    new TopicQuery(ProductItem.class).loadItem(LoadMode.LIST, persistentId);
            if (topic == null) {
                return new EmptySearch(callback);
            }

            // Without a companyId, the product theme is loaded by the ProductItem query and shown
            // by SearchListController2.
            return new SearchListController2(topic, uri, callback);
        }
    }

    private SearchCallbacks createSubsetController(Uri uri, NavigationHost callback)
            throws Exception {
        String persistentId = FragmentRouter.getId(uri);
        String[] ids = UriUtils.getIds(uri);
        Topic topic = null;
        // An explicit id list replaces the persistent id: the topic stays null and the ids drive
        // the loader. Only without ids is the persistent id required.
        if (ids == null) {
            if (TextUtils.isEmpty(persistentId)) {
                throw new Exception("Uri does not contain persistent id " + uri.toString());
            }

            topic = new TopicQuery().loadItem(LoadMode.LIST, persistentId);
            if (topic == null) {
                return new EmptySearch(callback);
            }
        }

        // A date filter in the URI selects DayGroupedEventLoader; otherwise SearchLoader is used.
        if (FragmentRouter.hasDateFilter(uri)) {
            return new DayGroupedEventLoader(topic, ids, uri, callback, FragmentRouter.getDateFilter(uri));
        } else {
            return new SearchLoader(topic, ids, uri, callback);
        }
    }

    private SearchCallbacks createDetailController(Uri uri, NavigationHost callback) {
        String companyId = uri.getQueryParameter("companyId");
        // A companyId is handed to LocationSearchScreen; without one, StandSearchScreen is used.
        if (companyId != null) {
            return new LocationSearchScreen(companyId, uri, callback);
        } else {
            return new StandSearchScreen(uri, callback);
        }
    }

    private SearchCallbacks createDevicePlanController(Uri uri, NavigationHost callback)
            throws Exception {
        String persistentId = FragmentRouter.getId(uri);

        if (TextUtils.isEmpty(persistentId)) {
            throw new Exception("Uri does not contain persistent id " + uri.toString());
        }

        Topic topic = new TopicQuery(NoteItem.class).loadItem(LoadMode.LIST, persistentId);
        if (topic == null) {
            return new EmptySearch(callback);
        }

        return new LocationListScreen(topic, uri, callback);
    }

    public static ViewControllerFactory getInstance() {
        // Created on first call and reused afterwards. The constructor is private, so this is the
        // only way to obtain a factory.
        if (instance == null) {
            instance = new ViewControllerFactory();
        }

        return instance;
    }

    public SearchCallbacks createController(Uri uri, NavigationHost callback)
            throws Exception {
        // Host names are compared with String.equals, so the match is exact and case-sensitive.
        String host = uri.getHost();
        if (SymeVexCFApp.getInstance().uriHostThemesCompanies.equals(host)) {
            return createCompanyController(uri, callback);
        } else if (SymeVexCFApp.getInstance().uriHostCompanies.equals(host)) {
            return createMainController(uri, callback);
        } else if (SymeVexCFApp.getInstance().uriHostProducts.equals(host)) {
            return createInnovationController(uri, callback);
        } else if (SymeVexCFApp.getInstance().uriHostVehicles.equals(host)) {
            return createDetailController(uri, callback);
        } else if (SymeVexCFApp.getInstance().uriHostJobs.equals(host)) {
            return createEntityController(uri, callback);
        } else if (SymeVexCFApp.getInstance().uriHostLicenses.equals(host)) {
            // On the licenses host, an empty persistent id selects ContactSearch and any other id
            // selects ExhibitorScreen.
            if (TextUtils.isEmpty(FragmentRouter.getId(uri))) {
                return createEmptyController(uri, callback);
            } else {
                return createLinkedController(uri, callback);
            }
        } else if (SymeVexCFApp.getInstance().uriHostThemesProducts.equals(host)) {
            return createRoomController(uri, callback);
        } else if (SymeVexCFApp.getInstance().uriHostThemesVehicles.equals(host)) {
            return createDevicePlanController(uri, callback);
        } else if (SymeVexCFApp.getInstance().uriHostThemesJobs.equals(host)) {
            return createSpecialController(uri, callback);
        } else if (SymeVexCFApp.getInstance().uriHostTalks.equals(host) || SymeVexCFApp.getInstance().uriHostCompanyAppointment.equals(host)) {
            return createAnyController(uri, callback);
        } else if (SymeVexCFApp.getInstance().uriHostPerson.equals(host)) {
            return createPoiController(uri, callback);
        } else if (SymeVexCFApp.getInstance().uriHostThemesTalks.equals(host)) {
            return createSubsetController(uri, callback);
        } else if (SymeVexCFApp.getInstance().uriHostBrand.equals(host)) {
            return createSimpleController(uri, callback);
        } else if (SymeVexCFApp.getInstance().uriHostDbsearch.equals(host)) {
            return createWayController(uri, callback);
        } else if (SymeVexCFApp.getInstance().uriHostInfo.equals(host)) {
            return createCompanyLinkController(uri, callback);
        } else if (SymeVexCFApp.getInstance().uriHostThemes.equals(host)) {
            return createListController(uri, callback);
        } else if (SymeVexCFApp.getInstance().uriHostMatchmaking.equals(host)) {
            String path = uri.getPath();
            // Stripping the leading slash makes "/list" and "list" equal, and the comparison
            // ignores case.
            if (path.startsWith("/")) {
                path = path.substring(1);
            }

            if (path.equalsIgnoreCase("list")) {
                return createSearchListController(uri, callback);
            } else if (path.equalsIgnoreCase("chats")) {
                return createChatController(uri, callback);
            } else if (path.equalsIgnoreCase("appointments")) {
                return createAppointmentController(uri, callback);
            }
        } else if (SymeVexCFApp.getInstance().uriHostRecommendations.equals(host)) {
            return createRecommendationController(uri, callback);
        } else if (SymeVexCFApp.getInstance().uriHostNavDialog.equals(host)) {
            // navDialogPois is checked before navDialogStands. Both lists use CUSTOM order, a
            // comparator as section labeler, and caching.
            if (uri.getBooleanQueryParameter("navDialogPois", false)) {
                return new EntityListController(uri, callback, PoiItem.class, false,
                        SortOrder.CUSTOM, new SectionedTitleComparator(false, false)).setCacheEnabled(true);
            } else if (uri.getBooleanQueryParameter("navDialogStands", false)) {
                return new EntityListController(uri, callback, Stand2.class, false,
                        SortOrder.CUSTOM, new LabeledSectionComparator(false)).setCacheEnabled(true);
            }
        }

        // Also reached when a matchmaking path or a navigation-dialog URI has no recognised value,
        // because those branches do not return in that case.
        throw new Exception("Couldn't create view controller for uri " + uri.toString());
    }

    private ViewControllerFactory() {
    }

    /**
     * Each helper from here on maps its host to a single controller with no further choice.
     */
    private SearchCallbacks createSimpleController(Uri uri, NavigationHost callback) {
        return new MapScreen(uri, callback);
    }

    private SearchCallbacks createEntityController(Uri uri, NavigationHost callback) {
        return new JobSearchScreen(uri, callback);
    }

    private SearchCallbacks createLinkedController(Uri uri, NavigationHost callback) {
        return new ExhibitorScreen(uri, callback);
    }

    private SearchCallbacks createEmptyController(Uri uri, NavigationHost callback) {
        return new ContactSearch(uri, callback);
    }

    private SearchCallbacks createAppointmentController(Uri uri, NavigationHost callback) {
        return new MapSearch(uri, callback);
    }

    private SearchCallbacks createChatController(Uri uri, NavigationHost callback) {
        return new MessageSearch(uri, callback);
    }

    private SearchCallbacks createSearchListController(Uri uri, NavigationHost callback) {
        // The sort order comes from the stored matchmaking setting.
        return new MatchmakingResultList(uri, callback, AppSettings.getMatchmakingSortOption())
                .setCacheEnabled(true);
    }

    private SearchCallbacks createPoiController(Uri uri, NavigationHost callback) {
        return new ThemeListController(uri, callback);
    }

    private SearchCallbacks createWayController(Uri uri, NavigationHost callback) {
        return new SearchSuggestionController(uri, callback);
    }

    private SearchCallbacks createAnyController(Uri uri, NavigationHost callback) {
        return new DateEventLoader(uri, callback);
    }

    /**
     * Unlike the other helpers, this one is public and returns the concrete IdListSearch type.
     */
    public IdListSearch createRecommendationController(Uri uri, NavigationHost callback) {
        return new IdListSearch(uri, callback);
    }
}
