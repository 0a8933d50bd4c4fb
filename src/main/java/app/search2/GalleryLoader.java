/*
 * Lists product items from ProductListQuery, ignoring the passed filter and mode. Sections are
 * sorted by the favourite sort configured for ProductItem, and no section labeler is given.
 */
package app.search2;

import android.net.Uri;

import app.api.ExhibitorSync;
import app.model2.Item;
import app.ordering.SortOrder;
import app.query.ProductItem;
import app.query.ProductListQuery;
import app.search.FilterSet;
import app.util.UriUtils;
import sections.SectionBuilderBase;

class GalleryLoader extends FavoriteListScreen {

  public GalleryLoader(Uri aDataUri, NavigationHost aImgLoader) {
    super(aDataUri, aImgLoader, ExhibitorSync.getInstance().getFavoriteSort(ProductItem.class));
  }

  @Override
  protected SectionBuilderBase createLoader(FilterSet aFilterSet, SortOrder aMode, String filterOfNullToIgnore) throws Exception {
    ProductListQuery provider = new ProductListQuery();
    
    SectionBuilderBase sections = createLoader(provider, 
        ExhibitorSync.getInstance().getFavoriteSort(ProductItem.class), SectionBuilderBase.DEFAULT_LIMIT, null, null);
    
    return sections;
  }

  @Override
  public Uri getRowUri(Item aItem) {
    // Only product rows have a target, built from the item id; other rows return null.
    if ( aItem instanceof ProductItem ) {
      return UriUtils.offerUri(aItem.getId());
    }
    return null;
  }
  
  @Override
  public Class getItemClass() {
    return ProductItem.class;
  }
}
