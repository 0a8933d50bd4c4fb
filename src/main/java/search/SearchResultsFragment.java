/*
 * Shows the results for the URI's searchStr parameter as pages of a ViewPager, one list per entity
 * type that returned rows. loadInBackground queries each class in entityClasses with its own sort
 * order, section labeler and limit, and keeps only the non-empty adapters in sections.
 * onPreloadSuccess then uses the views made in createContentView to show either the empty view or
 * a SectionPagerAdapter over those sections. onSaveInstanceState stores the current page's scroll
 * state, and savedState hands it back when the adapter rebuilds its pages. Tapping a row opens the
 * item's URI with the search string attached as q.
 */
package search;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.bauma16.R;
import de.teldatix.android.eyeguidecf.views.IndexableListView;

import app.adapter.BaseRowAdapter;
import app.exhibitor.Company;
import app.favorites.ui.ViewFinders;
import app.jobs.Job;
import app.lecture.Talk;
import app.model.brand.Brand;
import app.model2.Item;
import app.ordering.DateSectionLabeler;
import app.ordering.SearchResultComparator;
import app.ordering.SortOrder;
import app.ordering.TimeSectionLabeler;
import app.pressinfo.PressInfo;
import app.provider.EntityQueryProvider;
import app.query.ProductItem;
import app.settings.AppLogger;
import app.settings.AppSettings;
import app.topics.Topic;
import app.ui.list.ListUtils;
import app.ui2.BaseWebFragment;
import app.util.AnalyticsTracker;
import app.util.UriUtils;
import symevex.person.Person;
import app.vehicles.NoteItem;
import model.TitledEntity;
import sections.SectionLabeler;
import sections.SortedSectionBuilder;
import app.license.License;
import androidx.core.content.ContextCompat;
import app.poi.PoiItem;

import java.util.AbstractMap;
import java.util.ArrayList;

public final class SearchResultsFragment extends BaseWebFragment
        implements AdapterView.OnItemClickListener {
    /**
     * The order here sets the tab order and the size of the adapter's list-view array; a class
     * becomes a tab only when its query returns rows.
     */
    private static final Class[] entityClasses = new Class[] {
            Company.class,
            PoiItem.class,
            Talk.class,
            Topic.class,
            ProductItem.class,
            NoteItem.class,
            Brand.class,
             TitledEntity.class,
             Person.class,
            PressInfo.class,
            Job.class,
            License.class
    };

   Bundle savedState;
   PagerTabStrip titleStrip;
   /**
    * Pairs of entity class and filled adapter, one per non-empty result type, in entityClasses
    * order; null until loadInBackground runs.
    */
   ArrayList<AbstractMap.SimpleEntry<Class, BaseRowAdapter>> sections;
   ViewPager resultsPager;
   TextView emptyView;


    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup contentParent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_entity_search, contentParent, false);
        resultsPager = (ViewPager) view.findViewById(R.id.fragment_entity_search_pager);
        titleStrip = (PagerTabStrip) view.findViewById(R.id.fragment_entity_search_title_strip);
        titleStrip.setTextSpacing(60);
        // Darkens the primary colour for the tab strip by scaling its HSV value by 0.8 while
        // keeping hue and saturation. For example, a value of 0.5 becomes 0.4.
        int colorValue = ContextCompat.getColor(requireActivity(), R.color.primary_color);
        float[] hsvValue = new float[3];
        android.graphics.Color.colorToHSV(colorValue, hsvValue);
        // variate color
        hsvValue[2] = Math.min(1f, hsvValue[2] * 0.8f); // value component for search tab color
        colorValue = android.graphics.Color.HSVToColor(hsvValue);
        titleStrip.setBackgroundColor(colorValue);
        titleStrip.setTabIndicatorColor(0xffFFFFFF);
        titleStrip.setDrawFullUnderline(true);

        emptyView = ViewFinders.findTextView(view, R.id.fragment_entity_search_empty);


        // Held until the pager adapter is built in onPreloadSuccess, then handed over and cleared
        // so the list state is restored at most once.
        savedState  = savedInstanceState;
        AppLogger.info("initializeUI: " + (savedInstanceState!= null ? "restore" : "initial"));
        return view;
    }

    @Override
    protected boolean isReady() {
        // True only while sections is still null, that is, before loadInBackground has assigned
        // it.
        return sections == null;
    }



    /**
     * Gives section labels to the classes that resolveMode sorts CUSTOM. Company, Talk and
     * PressInfo are exactly those classes, so every CUSTOM class gets a non-null labeler; any
     * other class gets null.
     */
    private SectionLabeler createProvider(Class cls) {
        if (Company.class.equals(cls)) {
            return new SearchResultComparator();
        }
        else if (Talk.class.equals(cls)) {
            return new TimeSectionLabeler(false);
        }
        else if (PressInfo.class.equals(cls)) {
            return new DateSectionLabeler();
        }
        return null;
    }


    /**
     * Company, Talk and PressInfo use custom sorting, PoiItem and any unlisted class get NONE, and
     * every other listed class follows AppSettings.defaultSortOrder.
     */
    private SortOrder resolveMode(Class cls) {
        if (Company.class.equals(cls)) {
            return SortOrder.CUSTOM;
        }else if (Topic.class.equals(cls)) {
            return AppSettings.defaultSortOrder;
        }else if (ProductItem.class.equals(cls)) {
            return AppSettings.defaultSortOrder;
        }else if (NoteItem.class.equals(cls)) {
            return AppSettings.defaultSortOrder;
        }else if (Brand.class.equals(cls)) {
            return AppSettings.defaultSortOrder;
        }else if (TitledEntity.class.equals(cls)) {
            return AppSettings.defaultSortOrder;
        }else if (Person.class.equals(cls)) {
            return AppSettings.defaultSortOrder;
        }else if (Job.class.equals(cls)) {
            return AppSettings.defaultSortOrder;
        }else if (License.class.equals(cls)) {
            return AppSettings.defaultSortOrder;
        }else if (Talk.class.equals(cls)) {
            return SortOrder.CUSTOM;
        }else if (PressInfo.class.equals(cls)) {
            return SortOrder.CUSTOM;
        }

        return SortOrder.NONE;
    }

    @Override
    protected void onPreloadSuccess() {
        AppLogger.info("notifyPreLoadFinish");
        // A null or empty sections list means no type matched. The pager is hidden and detached,
        // the empty view is shown, and the search string is reported as a failed search.
        if((sections == null) || sections.isEmpty()) {

            resultsPager.setVisibility(View.GONE);
            resultsPager.setAdapter(null);
            emptyView.setVisibility(View.VISIBLE);
            String searchStr = uri.getQueryParameter("searchStr");
            AnalyticsTracker.getInstance().trackSearchFailed(searchStr);
        } else {
            emptyView.setVisibility(View.GONE);
            // The saved bundle goes to the adapter once and is cleared here, so a later reload
            // does not restore the old scroll position again.
            resultsPager.setAdapter(new SectionPagerAdapter(SearchResultsFragment.this, sections, savedState));
            savedState = null;
            resultsPager.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void loadInBackground() throws Exception {
        // A fresh list is built on each run, so repeated loads never add a tab twice.
        sections = new ArrayList<>();

        String queryStr = uri.getQueryParameter("searchStr");
        for(Class cls : entityClasses) {
            SortOrder mode = resolveMode(cls);
            SectionLabeler labeler = mode== SortOrder.CUSTOM? createProvider(cls) : null;
            // The per-section limit passed to the builder: Company gets 0, Topic and any
            // NONE-ordered class get -1, and the rest get 20. For example, PoiItem resolves to
            // NONE and so gets -1, while Talk gets 20.
            final int kMaxElems = (cls == Company.class) ? 0 : ((cls == Topic.class) || (mode == SortOrder.NONE))
                    ? -1 :
                    20;
          SortedSectionBuilder builder= new SortedSectionBuilder(false).addSectionWithLimit(
                   new EntityQueryProvider(cls, queryStr), mode, kMaxElems, null, labeler);
           BaseRowAdapter adapter = builder.createDefaultAdapter();
           // A class without results gets no tab.
           if(!adapter.isEmpty())
              sections.add(new AbstractMap.SimpleEntry(cls, adapter));
        }
    }

    @Override
    public void buildMenu(Menu menu) {

    }

    @Override
    public int getLayoutId() {
        return 0;
    }

    @Override
    public boolean allowsShow() {
        return false;
    }

    @Override
    protected boolean requiresLogin() {
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the current page is saved, and only once its list view has been created. The keys
        // listState and listPos are the ones that instantiateItem reads back.
        if((resultsPager.getAdapter() != null) && (resultsPager.getAdapter()instanceof  SectionPagerAdapter)) {
            ListView listView = ((SectionPagerAdapter) resultsPager.getAdapter()).getListViewAt(resultsPager.getCurrentItem());
            if (listView != null) {
                outState.putParcelable("listState", listView.onSaveInstanceState());
                outState.putInt("listPos", resultsPager.getCurrentItem());
            }
        }
    }



    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Uri uri = null;
        Item item = (Item) adapterView.getAdapter().getItem(i);

        // Items without a URI are ignored; for the rest, the search string is appended as the q
        // parameter before the deep link is applied.
        if ((uri = UriUtils.uriForItem(item)) != null) {
            String searchStr = this.uri.getQueryParameter("searchStr");
            AnalyticsTracker.getInstance().trackFound(item, searchStr);

            Uri.Builder builder = uri.buildUpon();
            builder.appendQueryParameter("q", searchStr);
            uri = builder.build();
            UriUtils.applyDeepLink(uri);
            // Read-only items go through showList with the whole adapter and the tapped position;
            // all other items open their URI directly.
            if (item.isReadOnly()) {
                listener.showList(uri, (ListAdapter)adapterView.getAdapter(),i);
            } else {
                listener.openUri(uri);
            }
        }
    }

    /**
     * Creates one list-view page per section on demand and restores the saved scroll state into
     * the page that was current when the state was saved.
     */
    private final  class SectionPagerAdapter extends PagerAdapter {
        final ArrayList<AbstractMap.SimpleEntry<Class, BaseRowAdapter>> sections;
        final SearchResultsFragment owner;
        /**
         * Indexed by page position and sized from entityClasses, which bounds the section count
         * because each class adds at most one section.
         */
        final IndexableListView listViews[] = new IndexableListView[entityClasses.length];
        Bundle savedState;


        public SectionPagerAdapter(SearchResultsFragment owner, ArrayList<AbstractMap.SimpleEntry<Class, BaseRowAdapter>> sections, Bundle savedState) {
            this.owner = owner;
            this.sections = sections;
            this.savedState = savedState;
        }

        private String titleFor(Class cls) {
            int strId = -1;
            if(  Company.class.equals(cls))
                strId = R.string.companies_text;
            else if (Topic.class.equals(cls))
                strId = R.string.search_themes_text;
            else if (Talk.class.equals(cls))
                strId = R.string.talks_text;
            else if (ProductItem.class.equals(cls))
                strId = R.string.products_text;
            else if (NoteItem.class.equals(cls))
                strId = R.string.vehicles_text ;
            else if (Brand.class.equals(cls))
               strId = R.string.brands_text;
            else if (TitledEntity.class.equals(cls))
                strId = R.string.search_contents_text;
            else if (Person.class.equals(cls))
                strId = R.string.persons_text;
            else if (PressInfo.class.equals(cls))
                strId = R.string.infos_text;
            else if (Job.class.equals(cls))
                strId = R.string.jobs_text;
            else if (License.class.equals(cls))
                strId = R.string.licenses_text;
            else if (PoiItem.class.equals(cls))
                strId = R.string.pois_text;
           // The -1 default for an unmapped class fails the positive check and yields an empty
           // title.
           return strId >0 ? SymeVexCFApp.getInstance().getString(strId) : "";
        }

        @Override
        public int getCount() {
            int count = sections.size();
               AppLogger.info("count: " +count);
            return count;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Each page object is the list view itself, as returned by instantiateItem.
            return view.equals(o);
        }

        @Override
        public Object instantiateItem(ViewGroup container,int position) {
            IndexableListView listView = new IndexableListView(owner.getContext());
            listView.setAdapter(sections.get(position).getValue());
            listView.setFastScrollEnabled(ListUtils.shouldEnableFastScroll(sections.get(position).getValue()));
            listView.setOnItemClickListener(this.owner);
            listViews[position] = listView;

            // The saved state is used only once. If both keys are present, it is applied only to
            // the page whose position equals listPos and then dropped; if either key is missing,
            // it is dropped when the first page is built. Example: listPos 2 leaves pages 0 and 1
            // untouched and restores page 2.
            if (savedState != null) {
                if (savedState.containsKey("listState") && savedState.containsKey("listPos")) {
                    if (savedState.getInt("listPos") == position) {
                        listView.onRestoreInstanceState(savedState.getParcelable("listState"));
                        savedState = null;
                    }
                } else {
                    savedState = null;
                }
            }

            container.addView(listView);
            return listView;
        }

        public IndexableListView getListViewAt(int index) {
            // Returns null for an out-of-range index and for a page that has not been instantiated
            // yet.
            return index >= 0 && index < listViews.length ? listViews[index] : null;
        }

        @Override
        public void destroyItem(ViewGroup container,int position, Object view) {
            container.removeView((View) view);
        }



        @Override
        public CharSequence getPageTitle(int position) {
            // The title follows the class of the section at this page position.
            Class cls = sections.get(position).getKey();
            return titleFor(cls);
        }

    }
}
