/*
 * Lists press info items from PressInfoLoader, ignoring the passed filter and mode. Sections use
 * the favourite sort configured for PressInfo and date section labels.
 */
package app.search2;

import android.net.Uri;

import app.api.ExhibitorSync;
import app.model2.Item;
import app.ordering.DateSectionLabeler;
import app.ordering.SortOrder;
import app.pressinfo.PressInfo;
import app.pressinfo.PressInfoLoader;
import app.search.FilterSet;
import app.util.UriUtils;
import sections.SectionBuilderBase;

class ExhibitLoader extends FavoriteListScreen {

  public ExhibitLoader(Uri aDataUri, NavigationHost aImgLoader) {
    super(aDataUri, aImgLoader, ExhibitorSync.getInstance().getFavoriteSort(PressInfo.class));
  }

  @Override
  protected SectionBuilderBase createLoader(FilterSet aFilterSet, SortOrder aMode, String filterOfNullToIgnore) throws Exception {
    PressInfoLoader provider = new PressInfoLoader();
    
    SectionBuilderBase sections = createLoader(provider, 
        ExhibitorSync.getInstance().getFavoriteSort(PressInfo.class), SectionBuilderBase.DEFAULT_LIMIT, null, new DateSectionLabeler());
    
    return sections;
  }

  @Override
  public Uri getRowUri(Item aItem) {
    // Press info rows open by key, not by id; any other row type has no target.
    if ( aItem instanceof PressInfo ) {
      return UriUtils.pressInfoUri(aItem.getKey());
    }
    return null;
  }

  @Override
  public Class getItemClass() {
    return PressInfo.class;
  }
}
