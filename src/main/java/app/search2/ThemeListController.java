/*
 * Lists persons for a person-host URI. The constructor reads type, role, theme and id parameters
 * from the URI. createLoader passes them to a single PersonQuery section in the requested sort
 * order. Each Person row opens the person host's URI for its id.
 */
package app.search2;

import android.net.Uri;
import android.text.TextUtils;

import app.model2.Item;
import app.ordering.SortOrder;
import app.search.FilterSet;
import app.util.UriUtils;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import symevex.person.Person;
import symevex.person.PersonQuery;

import sections.SortedSectionBuilder;

/**
 * Diese Klasse erstellt eine Listenansicht von Personen.
 */
final class ThemeListController extends BaseSearch {
    /**
     * PersonQuery criteria, fixed at construction; themeIds comes from UriUtils.getIds.
     */
    protected String type;
    protected String roles;
    protected String themeId;
    protected String[] themeIds;

    public ThemeListController(Uri uri, NavigationHost callback) {
        super(uri, callback);
        type = uri.getQueryParameter("type");
        roles = uri.getQueryParameter("roles");
        themeId = uri.getQueryParameter("themeId");
        themeId = uri.getQueryParameter("themeId");
        themeIds = UriUtils.getIds(uri);

        // "role" is read only when "roles" is missing or empty. Commas are then removed, so
        // "a,b,c" becomes "abc".
        if (TextUtils.isEmpty(roles)) {
            roles = uri.getQueryParameter("role");
        }
        if (!TextUtils.isEmpty(roles)) {
            roles = roles.replaceAll(",", "");
        }
    }

    @Override
    protected SortedSectionBuilder createLoader(FilterSet filter, SortOrder sortMode,
                                                String searchPhrase) throws Exception {
        SortedSectionBuilder builder = new SortedSectionBuilder(false);
        builder.addSection(new PersonQuery(type, roles, themeId, themeIds), sortMode, true);
        return builder;
    }

    @Override
    public Uri getRowUri(Item item) {
        // Only Person rows navigate, to the person (speaker) detail. Any other item yields no URI.
        if (item instanceof Person) {
            return UriUtils.idUri(SymeVexCFApp.getInstance().uriHostPerson, item.getId());
        }

        return null;
    }

    @Override
    public Class getItemClass() {
        return Person.class;
    }
}
