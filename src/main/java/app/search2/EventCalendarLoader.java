/*
 * Shows the user's favourite talks. createLoader ignores the filter and mode it receives and
 * always builds sections from FavouriteProvider. The sections use the favourite sort configured
 * for Talk and a TimeSectionLabeler. A calendar menu item is added to the menu, and getItemUri
 * maps its id to the calendar URI.
 */
package app.search2;

import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;

import de.teldatix.android.eyeguidecf.bauma16.R;
import app.api.ExhibitorSync;
import app.lecture.FavouriteProvider;
import app.lecture.Talk;
import app.model2.Item;
import app.model2.ItemRepository;
import app.ordering.SortOrder;
import app.ordering.TimeSectionLabeler;
import app.search.FilterSet;
import app.util.UriUtils;
import sections.SectionBuilderBase;

class EventCalendarLoader extends FavoriteListScreen {

  public EventCalendarLoader(Uri aDataUri, NavigationHost aImgLoader) {
    super(aDataUri, aImgLoader,
        ExhibitorSync.getInstance().getFavoriteSort(Talk.class));
  }

  @Override
  protected SectionBuilderBase createLoader(FilterSet aFilterSet,
      SortOrder aMode, String filterOfNullToIgnore) throws Exception {
    ItemRepository defaultParams = createDefaultParams();

    // The favourite sort is read again here rather than taken from aMode, so a changed setting
    // applies on each load.
    SectionBuilderBase sections = createLoader(defaultParams,
        ExhibitorSync.getInstance().getFavoriteSort(Talk.class), SectionBuilderBase.DEFAULT_LIMIT, null,
        new TimeSectionLabeler(false));

    return sections;
  }

  private ItemRepository createDefaultParams() {
    return new FavouriteProvider();
  }

  @Override
  public Uri getRowUri(Item aItem) {
    return UriUtils.uriForItem(aItem);
  }

  @Override
  public Uri getItemUri(int aId) {

    // Only the calendar item is handled here; all other menu ids go to the superclass.
    if (aId == R.id.custom_menu_show_calendar) {
      return UriUtils.calendarUri();
    } else {
      return super.getItemUri(aId);
    }
  }

  @Override
  public void prepareMenu(Menu aMenu) {

    super.prepareMenu(aMenu);

    // prepareMenu can run more than once for the same menu, and this check prevents a duplicate
    // calendar item.
    if (aMenu.findItem(R.id.custom_menu_show_calendar) != null) {
      return;
    }

    MenuItem item = aMenu.add(Menu.NONE, R.id.custom_menu_show_calendar, Menu.NONE, R.string.calendar_text);
    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    item.setIcon(R.drawable.navbarchart);
    item.setVisible(true);
  }

  @Override
  public Class getItemClass() {
    return Talk.class;
  }
}
