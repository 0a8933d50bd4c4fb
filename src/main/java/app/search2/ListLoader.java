/*
 * Lists favourite persons from PersonFavouritesLoader. Sections are sorted by the favourite sort
 * configured for Person, with no section labeler. getRowUri sends each row to a guide or
 * person-detail URI depending on its concrete type.
 */
package app.search2;

import android.net.Uri;

import app.api.ExhibitorSync;
import app.model2.Item;
import app.ordering.SortOrder;
import app.search.FilterSet;
import app.util.UriUtils;
import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import symevex.person.Person;
import symevex.person.PersonFavouritesLoader;
import sections.SectionBuilderBase;

class ListLoader extends FavoriteListScreen {

  public ListLoader(Uri aDataUri, NavigationHost aImgLoader) {
    // The superclass constructor gets no sort here; the sort used for the sections is supplied in
    // createLoader.
    super(aDataUri, aImgLoader);
  }

  @Override
  protected SectionBuilderBase createLoader(FilterSet aFilterSet, SortOrder aMode, String aFilterOfNullToIgnore) throws Exception {
    // The passed filter and mode are ignored; the person favourites always form the single
    // section.
    PersonFavouritesLoader provider = new PersonFavouritesLoader();
    
    SectionBuilderBase sections = createLoader(provider, 
        ExhibitorSync.getInstance().getFavoriteSort(Person.class), SectionBuilderBase.DEFAULT_LIMIT, null, null);
    
    return sections;
  }

  @Override
  public Uri getRowUri(Item aItem) {
    // The app.model4 type is tested first, so a networker opens the matchmaking person and a
    // speaker the person detail; any other row gets no target.
    if ( aItem instanceof app.model4.Person ) {
      return UriUtils.guideUri(aItem.getKey());
    } else if ( aItem instanceof Person ) {
      return UriUtils.idUri(SymeVexCFApp.getInstance().uriHostPerson, aItem.getKey());
    }
    return null;
  }

  @Override
  public Class getItemClass() {
    return Person.class;
  }
}
