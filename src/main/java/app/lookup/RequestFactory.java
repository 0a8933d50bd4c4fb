/*
 * Central lookup helper for the screens. Each public method creates a fresh query or repository
 * object and returns its result, so nothing is cached between calls. Single items go through load
 * and lists through list. The three loader methods map an entity class to a repository for list,
 * picker or favourites use.
 */
package app.lookup;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import app.data.MapQuery;
import app.data.Stand;
import app.data.Stand2;
import app.data.StandQuery2;
import app.exhibitor.Company;
import app.exhibitor.CompanyListQuery;
import app.exhibitor.FirmListQuery;
import app.jobs.Job;
import app.jobs.JobQueryBase;
import app.jobs.JobsByFirmaQuery;
import app.jobs.JobsProvider;
import app.lecture.AppointmentProvider;
import app.lecture.FavouriteProvider;
import app.lecture.Talk;
import app.lecture.TalkListProvider;
import app.lecture.TalkProvider;
import app.lecture.TalksByFirmQuery;
import app.lecture.TalksByParentQuery;
import app.lecture.TalksByPersonQuery;
import app.model.brand.Brand;
import app.model.brand.BrandLoader;
import app.model2.FlaggedItem;
import app.model2.Item;
import app.model2.ItemRepository;
import app.model2.LoadMode;
import app.model4.Appointment;
import app.model4.AppointmentSource;
import app.model4.PersonSource;
import app.poi.PoiItem;
import app.poi.StandListQuery;
import app.pressinfo.PressInfo;
import app.pressinfo.PressInfoLoader;
import app.pressinfo.PressInfoQuery;
import app.query.BaseProductQuery;
import app.query.ProductItem;
import app.query.ProductListQuery;
import app.resource.FirmResourceQuery;
import app.resource.LectureResourceQuery;
import app.resource.ProductResourceQuery;
import app.resource.Resource;
import app.resource.VehicleResourceQuery;
import app.license.License;
import app.license.LicenseFavouritesQuery;
import app.topics.RootTopicQuery;
import app.vehicles.NoteItem;
import app.vehicles.VehicleFavouritesQuery;
import app.topics.Topic;
import app.topics.TopicQuery;
import data.roles.RoleLoader;
import data.roles.RoleRecord;
import symevex.person.CompanyPersonQuery;
import symevex.person.JobPersonQuery;
import symevex.person.LecturePersonQuery;
import symevex.person.Person;
import symevex.person.PersonFavouritesLoader;
import symevex.person.PersonQuery;

/**
 * One static entry point per lookup the screens need; each hands on to the query class that does
 * the work. Single-item lookups return null for a null or empty id or when nothing matches.
 */
public final class RequestFactory {

    private RequestFactory() {
    }

    /**
     * The cast is unchecked, so a wrong element type fails with ClassCastException only where the
     * caller reads an element.
     */
    private static <T> List<T> list(ItemRepository repository) {
        return (List<T>) (List) repository.loadItems(LoadMode.LIST);
    }

    private static Item load(ItemRepository repository, LoadMode mode, String id) {
        // TextUtils.isEmpty covers both null and "", so such ids skip the query entirely.
        return TextUtils.isEmpty(id) ? null : repository.loadItem(mode, id);
    }

    public static Topic fetchThemeDetail(String id) {
        // Bypasses load because TopicQuery.loadItem already yields a Topic, so no cast is needed.
        return TextUtils.isEmpty(id) ? null : new TopicQuery().loadItem(LoadMode.DETAIL, id);
    }

    /** the children of a topic, in S_ORDER */
    public static List<Topic> fetchThemeList(String parentId) {
        // The parent id goes to the query constructor and, unlike the single-item lookups, is not
        // checked for empty here.
        return new TopicQuery(parentId).load(LoadMode.LIST);
    }

    public static Company fetchCompany(String id) {
        return (Company) load(new FirmListQuery(), LoadMode.DETAIL, id);
    }

    public static Person fetchPerson(String id) {
        return (Person) load(new PersonQuery(), LoadMode.DETAIL, id);
    }

    /** a hall plan (KARTEN row) by id */
    public static Stand fetchSite(String id) {
        // Loaded in LIST mode rather than DETAIL, as is fetchTag below.
        return (Stand) load(new MapQuery(), LoadMode.LIST, id);
    }

    /** every hall plan */
    public static List<Stand> fetchItems() {
        return list(new MapQuery());
    }

    public static Talk fetchTalk(String id) {
        return (Talk) load(new TalkProvider(), LoadMode.DETAIL, id);
    }

    /** a company appointment */
    public static Talk fetchTalkEntry(String id) {
        return (Talk) load(new AppointmentProvider(), LoadMode.DETAIL, id);
    }

    /** a matchmaking appointment */
    public static Appointment fetchTag(String id) {
        return (Appointment) load(new AppointmentSource(), LoadMode.LIST, id);
    }

    /** every matchmaking appointment */
    public static List<Appointment> fetchAllTags() {
        return list(new AppointmentSource());
    }

    /** the matchmaking appointments with that person */
    public static List<Talk> fetchFiltered(app.model4.Person person) {
        // setFilterPerson returns the repository, so the filtered source can go straight into
        // list.
        return list(new AppointmentSource().setFilterPerson(person));
    }

    /** the networkers kept as favourites */
    public static List<app.model4.Person> fetchFilterList() {
        List<app.model4.Person> result = new ArrayList<>();
        // Items are filtered with instanceof, so items of any other class are dropped instead of
        // failing a cast as they would in list.
        for (Item item : new PersonSource().loadItems(LoadMode.LIST)) {
            if (item instanceof app.model4.Person) {
                result.add((app.model4.Person) item);
            }
        }
        return result;
    }

    public static Job fetchJob(String id) {
        return (Job) load(new JobQueryBase(), LoadMode.DETAIL, id);
    }

    public static List<Job> fetchJobs(String companyId) {
        return list(new JobsByFirmaQuery(companyId));
    }

    public static List<Talk> fetchTalksBy(String companyId) {
        return list(new TalksByFirmQuery(companyId));
    }

    /** the sub-talks of a talk */
    public static List<Talk> fetchTalksFor(String talkId) {
        return list(new TalksByParentQuery(talkId));
    }

    /** the talks of a person */
    public static List<Talk> fetchTalksMatching(String personId) {
        return list(new TalksByPersonQuery(personId));
    }

    /** favourite talks with private talks and appointments, in favourites order */
    public static List<Item> fetchTalks() {
        // Returns plain Items because the list mixes kinds. getFavoriteTalks gives Talk objects
        // only.
        return new FavouriteProvider().loadItems(LoadMode.LIST);
    }

    /** the favourite talks themselves */
    public static List<Talk> getFavoriteTalks() {
        return list(new TalkListProvider());
    }

    public static List<Person> fetchPersons(String companyId) {
        return list(new CompanyPersonQuery(companyId));
    }

    public static List<Person> fetchPersonsBy(String jobId) {
        return list(new JobPersonQuery(jobId));
    }

    /** the speakers of a talk */
    public static List<Person> fetchPersonsNear(String talkId) {
        return list(new LecturePersonQuery(talkId));
    }

    /** a role (ROLLEN row) by its code */
    public static RoleRecord fetchVehicle(String role) {
        // The role code is passed as the id.
        return (RoleRecord) load(new RoleLoader(), LoadMode.DETAIL, role);
    }

    public static FlaggedItem fetchProduct(String key) {
        // The result is typed as FlaggedItem, so callers needing a narrower type must cast it
        // themselves.
        return (FlaggedItem) load(new BaseProductQuery(), LoadMode.DETAIL, key);
    }

    /** the POI types placed on the hall plans */
    public static List<PoiItem> fetchLicenses() {
        return list(new StandListQuery());
    }

    /** the downloads of a talk */
    public static List<Resource> fetchCompaniesBy(String talkId) {
        return list(new LectureResourceQuery(talkId));
    }

    /** the downloads of a product */
    public static List<Resource> fetchCompaniesWith(String productId) {
        return list(new ProductResourceQuery(productId));
    }

    /** the downloads of a vehicle */
    public static List<Resource> fetchCompaniesFiltered(String vehicleId) {
        return list(new VehicleResourceQuery(vehicleId));
    }

    /** the downloads of a company */
    public static List<Resource> fetchCompaniesNear(String companyId) {
        return list(new FirmResourceQuery(companyId));
    }

    /**
     * The items a picker offers: companies one row per stand, stands without the disabled flag,
     * and the POI types.
     */
    public static ItemRepository enabledLoaderFor(Class entityClass) {
        // Companies and Stand2 get a query with the flag set. Every other class falls through to
        // loaderFor, including its exception for unknown classes.
        if (Company.class.equals(entityClass)) {
            FirmListQuery query = new FirmListQuery();
            query.setFlag(true);
            return query;
        } else if (Stand2.class.equals(entityClass)) {
            StandQuery2 query = new StandQuery2();
            query.setFlag(true);
            return query;
        }
        // Talks, persons and the remaining classes get the same repository as loaderFor.
        return loaderFor(entityClass);
    }

    /** the plain repository of an entity class */
    public static ItemRepository loaderFor(Class entityClass) {
        // Matching uses Class.equals, so a subclass of a listed class is not matched and throws.
        if (Company.class.equals(entityClass)) {
            return new FirmListQuery();
        } else if (Talk.class.equals(entityClass)) {
            return new TalkProvider();
        } else if (ProductItem.class.equals(entityClass)) {
            return new BaseProductQuery();
        } else if (Job.class.equals(entityClass)) {
            return new JobQueryBase();
        } else if (Person.class.equals(entityClass)) {
            return new PersonQuery();
        } else if (PressInfo.class.equals(entityClass)) {
            return new PressInfoQuery();
        } else if (Topic.class.equals(entityClass)) {
            return new TopicQuery();
        } else if (Stand2.class.equals(entityClass)) {
            return new StandQuery2();
        } else if (PoiItem.class.equals(entityClass)) {
            return new StandListQuery();
        }
        // Unknown classes, such as License or NoteItem here, throw IllegalArgumentException rather
        // than returning null.
        throw new IllegalArgumentException("no repository for " + entityClass);
    }

    /** the favourites repository of an entity class */
    public static ItemRepository loaderByKind(Class entityClass) {
        // Companies, talks, products, press info, jobs and persons get their favourites
        // repositories here. Brand, NoteItem and License are handled only by this method.
        if (Company.class.equals(entityClass)) {
            return new CompanyListQuery();
        } else if (Talk.class.equals(entityClass)) {
            return new FavouriteProvider();
        } else if (ProductItem.class.equals(entityClass)) {
            return new ProductListQuery();
        } else if (Brand.class.equals(entityClass)) {
            return new BrandLoader();
        } else if (PressInfo.class.equals(entityClass)) {
            return new PressInfoLoader();
        } else if (Topic.class.equals(entityClass)) {
            // Topics use the root topic query with a null argument.
            return new RootTopicQuery(null);
        } else if (Job.class.equals(entityClass)) {
            return new JobsProvider();
        } else if (Person.class.equals(entityClass)) {
            return new PersonFavouritesLoader();
        } else if (NoteItem.class.equals(entityClass)) {
            return new VehicleFavouritesQuery();
        } else if (License.class.equals(entityClass)) {
            return new LicenseFavouritesQuery();
        }
        // Classes known only to loaderFor, such as Stand2 or PoiItem, throw here.
        throw new IllegalArgumentException("no favourites repository for " + entityClass);
    }
}
