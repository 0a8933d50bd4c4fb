/*
 * Maps the "type" query parameter of a URI to a SearchCallbacks controller. Five types get
 * dedicated loader classes. The other eight share FavouriteItemsList, each paired with its entity
 * class and a repository that loads it. Comparison is exact and case-sensitive, and "products" and
 * "companieswithproducts" both map to GalleryLoader.
 */
package app.search2;

import android.net.Uri;

import app.exhibitor.Company;
import app.exhibitor.CompanyListQuery;
import app.jobs.Job;
import app.jobs.JobsProvider;
import app.license.License;
import app.license.LicenseFavouritesQuery;
import app.model.book.Book;
import app.model.book.BookTable;
import app.model.brand.Brand;
import app.model.brand.BrandLoader;
import app.resource.EntityResource;
import app.resource.EntityResourceQuery;
import app.vehicles.NoteItem;
import app.vehicles.VehicleFavouritesQuery;
import model.TitledEntity;
import model.TitledEntityDao;

/**
 * Turns a favourites URI into the list controller for its "type" parameter (the type names of
 * FavoritesHelpView). An unknown or missing type throws.
 */
public final class ViewControllerFactory2 {
    /**
     * Created on the first getInstance call and kept afterwards; the factory holds no other state.
     */
    private static ViewControllerFactory2 instance;

    private ViewControllerFactory2() {
    }

    public static ViewControllerFactory2 getInstance() {
        if (instance == null) {
            instance = new ViewControllerFactory2();
        }
        return instance;
    }

    public SearchCallbacks createController(Uri uri, NavigationHost host) throws Exception {
        // Null when the parameter is absent. The comparisons are written constant-first, so a null
        // type falls through every branch to the exception.
        String type = uri.getQueryParameter("type");
        if ("themes".equals(type)) {
            return new RootNodeLoader(uri, host);
        } else if ("products".equals(type) || "companieswithproducts".equals(type)) {
            return new GalleryLoader(uri, host);
        } else if ("infos".equals(type)) {
            return new ExhibitLoader(uri, host);
        } else if ("persons".equals(type)) {
            return new ListLoader(uri, host);
        } else if ("lectures".equals(type)) {
            return new EventCalendarLoader(uri, host);
        } else if ("companies".equals(type)) {
            // Each branch builds a new repository instance for the controller it returns.
            return new FavouriteItemsList(uri, host, Company.class, new CompanyListQuery());
        } else if ("brands".equals(type)) {
            return new FavouriteItemsList(uri, host, Brand.class, new BrandLoader());
        } else if ("jobs".equals(type)) {
            return new FavouriteItemsList(uri, host, Job.class, new JobsProvider());
        } else if ("licenses".equals(type)) {
            return new FavouriteItemsList(uri, host, License.class, new LicenseFavouritesQuery());
        } else if ("vehicles".equals(type)) {
            return new FavouriteItemsList(uri, host, NoteItem.class, new VehicleFavouritesQuery());
        } else if ("bookmarks".equals(type)) {
            return new FavouriteItemsList(uri, host, TitledEntity.class, new TitledEntityDao());
        } else if ("downloads".equals(type)) {
            return new FavouriteItemsList(uri, host, EntityResource.class, new EntityResourceQuery());
        } else if ("books".equals(type)) {
            return new FavouriteItemsList(uri, host, Book.class, new BookTable());
        }
        // Reached for a null or unlisted type. For example, type=Themes differs in case from
        // "themes" and lands here, so callers must handle the checked Exception.
        throw new Exception("Couldn't create favourites controller for uri " + uri.toString());
    }
}
