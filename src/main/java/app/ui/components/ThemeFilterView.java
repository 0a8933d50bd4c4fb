/*
 * Builds a filter panel for a matchmaking list: a header with photo, relevant and confirmed check
 * boxes, three sort check boxes that act as one choice, a filter-type selector, and below them a
 * sectioned list of themes built from the configured root topics. Each check-box change updates a
 * flag field and calls applyFilter. applyFilter builds a fresh FilterSet from the flags, the
 * filter type and selectedThemes (root topic id to selected theme ids) and hands it to the
 * FilterChangedListener. Theme rows read their checked state from selectedThemes and write back to
 * it when toggled. Clicking a category row inserts or removes its children in the adapter, with
 * indent depths in themeDepths and open categories in expandedCategories. Without a listener,
 * applyFilter does nothing, so no filter is reported.
 */
package app.ui.components;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.adapter.BaseRowAdapter;
import app.model4.ChoiceStore;
import app.listitem.GuideListAdapter;
import app.listitem.ItemViewHolder;
import app.lookup.RequestFactory;
import app.matchmaking2.UserApi;
import app.model2.FilterCondition;
import app.model2.Item;
import app.model2.ItemRepository;
import app.model2.LoadMode;
import app.model2.TextItem;
import app.ordering.SortOrder;
import app.search.FilterSet;
import app.themefilter.ThemeItem;
import app.settings.AppLogger;
import app.settings.AppSettings;
import app.topics.Topic;
import app.topics.TopicQuery;
import app.widget.CheckBoxStyle;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.bauma16.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sections.SectionLabeler;
import sections.SectionListener;
import sections.SortSection;
import sections.SortedSectionBuilder;

public class ThemeFilterView extends LinearLayout implements SectionListener {

    /**
     * Counts shown beside theme rows, keyed by theme id; a theme with no entry gets an empty count
     * text.
     */
    protected Map<String, Integer> themeCounts = new HashMap<>();
    /**
     * Root topic id mapped to the ids of the themes selected under it. bind reads it,
     * setThemeSelected edits it, and applyFilter turns it into theme filters; setThemeSelected
     * drops a root key once its list becomes empty.
     */
    protected HashMap<String, List<String>> selectedThemes = new HashMap<>();
    /**
     * Ids of category themes whose children are currently inserted in the list; onClick uses it to
     * choose expand or collapse, and bind uses it to rotate the row's arrow by 90 degrees.
     */
    private List<String> expandedCategories = new ArrayList<>();
    /**
     * Indent level of child rows inserted by onClick; a theme with no entry, such as a row built
     * by the section builder, counts as depth 0.
     */
    private HashMap<String, Integer> themeDepths = new HashMap<>();
    private UserApi.SortOrder sortMode;
    private boolean photoOnly;
    private boolean onlySuitable;
    private boolean confirmedOnly;
    /**
     * "offer", "search" (set by the dialog) or the value of the first column filter of the
     * restored FilterSet.
     */
    private String filterType;

    private LinearLayout filterTypeContainer;
    private FrameLayout filterTypeBlock;
    private TextView filterTypeText;

    private Drawable listDivider;
    private CheckBox photoCheckBox;
    private CheckBox relevantCheckBox;
    private CheckBox confirmedCheckBox;
    private CheckBox sortMatchCheckBox;
    private CheckBox sortAlphaCheckBox;
    private CheckBox sortActivityCheckBox;
    /**
     * Set while onSortChecked re-applies the sort boxes, so the check changes this causes do not
     * re-enter the handler.
     */
    private boolean suppressSortEvents;
    protected ListView themeList;
    /**
     * Static, so every instance shares it; ThemeListAdapter reads it when creating view holders to
     * show or hide each row's overlay.
     */
    private static boolean overlayVisible;
    protected BaseRowAdapter themeAdapter;

    protected FilterChangedListener filterChangedListener;
    protected FilterSet themeFilter;
    /**
     * Section title mapped to ChoiceStore.translateKey of the parent topic id; filled by
     * getSectionTitle and read by SeparatorViewHolder.bind.
     */
    private Map<String, String> themeFilterTypes = new HashMap<>();

    /**
     * The filter must not be null, because initViews calls themeFilter.getColFilters() directly.
     */
    public ThemeFilterView(Context context, FilterSet filter, UserApi.SortOrder currentSort) {
        super(context);
        themeFilter = filter;
        sortMode = currentSort;
        initViews(context);
    }

    /**
     * Skips initViews, so none of the view fields are set; code that uses this constructor has to
     * provide them before calling methods that touch them.
     */
    protected ThemeFilterView(Context context) {
        super(context);
    }

    /**
     * The header is added before the adapter is set, as older ListView versions require. Each
     * saved flag is restored before its listener is attached, so restoring does not trigger
     * applyFilter.
     */
    protected void initViews(final Context context) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View content = inflater.inflate(R.layout.component_dialog_matchmaking_filter, this, true);

        View header = inflater.inflate(R.layout.component_dialog_matchmaking_filter_header, null, false);

        themeList = content.findViewById(R.id.list);
        themeList.addHeaderView(header);

        themeAdapter = createAdapter();
        themeList.setAdapter(themeAdapter);

        // Kept so onRelevantChecked can restore the original divider and its height.
        listDivider = themeList.getDivider();

        photoCheckBox = content.findViewById(R.id.photo);
        photoOnly = restoreCheckBox(photoCheckBox, "withPhoto");
        photoCheckBox.setOnCheckedChangeListener((button, checked) -> onPhotoChecked(button, checked));

        relevantCheckBox = content.findViewById(R.id.relevant);
        onlySuitable = restoreCheckBox(relevantCheckBox, "onlySuitable");
        // The listener receives the header view so it can toggle the header's own overlay.
        relevantCheckBox.setOnCheckedChangeListener((button, checked) -> onRelevantChecked(header, button, checked));

        confirmedCheckBox = content.findViewById(R.id.confirmed);
        confirmedOnly = restoreCheckBox(confirmedCheckBox, "confirmedOnly");
        confirmedCheckBox.setOnCheckedChangeListener((button, checked) -> onConfirmedChecked(button, checked));

        sortMatchCheckBox = content.findViewById(R.id.sort_match);
        sortAlphaCheckBox = content.findViewById(R.id.sort_alpha);
        sortActivityCheckBox = content.findViewById(R.id.sort_activity);

        CompoundButton.OnCheckedChangeListener sortListener = (button, checked) -> onSortChecked(button, checked);
        sortMatchCheckBox.setOnCheckedChangeListener(sortListener);
        sortAlphaCheckBox.setOnCheckedChangeListener(sortListener);
        sortActivityCheckBox.setOnCheckedChangeListener(sortListener);

        // Runs with the listeners already attached, so checking the current sort's box passes
        // through onSortChecked. That only sets the same mode again, and because
        // filterChangedListener cannot be set yet during construction, no sort change is reported.
        updateSortChecks();

        // The raw casts assume each column filter is a Map.Entry whose value is a FilterCondition.
        // A null or empty list falls back to "offer".
        if (themeFilter.getColFilters() != null && themeFilter.getColFilters().size() > 0) {
            filterType = ((FilterCondition) ((Map.Entry) themeFilter.getColFilters().get(0)).getValue()).getValue();
        } else {
            filterType = "offer";
        }

        filterTypeBlock = content.findViewById(R.id.filter_type_setup_block);
        // The block is hidden when no matchmaking filter types are configured.
        filterTypeBlock.setVisibility(AppSettings.getMatchmakingFilterTypes() == null ? View.GONE : View.VISIBLE);
        filterTypeText = content.findViewById(R.id.filter_type_setup_text);
        filterTypeText.setText("offer".equals(filterType) ? R.string.mm_filter_offer : R.string.mm_filter_looking_for);
        filterTypeContainer = content.findViewById(R.id.filter_type_setup);
        filterTypeContainer.setOnClickListener(v -> showFilterTypeDialog(inflater, v));

    }

    /**
     * Pre-selects the radio button that matches filterType; any value other than "offer" selects
     * the search button. OK commits the choice through onFilterTypeConfirmed, while Cancel and
     * back only close the dialog and leave the filter unchanged.
     */
    private void showFilterTypeDialog(LayoutInflater inflater, View v) {
        View dialogContainer = inflater.inflate(R.layout.dialog_filter_type_setup, null);

        RadioButton offerButton = dialogContainer.findViewById(R.id.filter_type_explanation_dialog_offer);
        RadioButton searchButton = dialogContainer.findViewById(R.id.filter_type_explanation_dialog_search);

        if ("offer".equals(filterType)) {
            offerButton.setChecked(true);
        } else {
            searchButton.setChecked(true);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(dialogContainer)
                .setPositiveButton(R.string.ok_text, (dialog, id) -> onFilterTypeConfirmed(offerButton, dialog, id))
                .setNegativeButton(R.string.cancel_text, (dialog, id) -> cancelDialog(dialog, id))
                .setOnCancelListener(dialog -> onDialogCancelled(dialog));
        builder.create().show();
    }

    private static void cancelDialog(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    private static void onDialogCancelled(DialogInterface dialog) {
    }

    /**
     * Looks up the saved flag filter by key. If one is found, it sets the box and returns its
     * value. A null filter, a null box or a missing key returns false and leaves the box as it is.
     */
    private boolean restoreCheckBox(CheckBox checBox, String flagFilter) {
        FilterSet themeFilter = this.themeFilter;
        if (themeFilter != null && checBox != null) {
            ThemeItem savedValue = themeFilter.findFlagFilter(flagFilter);
            if (savedValue != null) {
                checBox.setChecked(savedValue.isChecked2());
                return savedValue.isChecked2();
            }
        }
        return false;
    }

    /**
     * Returns 0 for any topic not in themeDepths, so top-level rows get no indent.
     */
    private int getDepth(Topic currentItem) {
        Integer depth = themeDepths.get(currentItem.getId());
        if (depth == null) {
            return 0;
        } else {
            return depth;
        }
    }

    /**
     * Checks only the box whose mode equals sortMode and unchecks the other two; if sortMode
     * matches none of them, all three end up unchecked.
     */
    private void updateSortChecks() {
        sortMatchCheckBox.setChecked(sortMode == UserApi.SortOrder.MMSortMatch);
        sortAlphaCheckBox.setChecked(sortMode == UserApi.SortOrder.MMSortAlpha);
        sortActivityCheckBox.setChecked(sortMode == UserApi.SortOrder.MMSortActivity);
    }

    private void onPhotoChecked(CompoundButton button, boolean checked) {
        photoOnly = checked;
        applyFilter();
    }

    /**
     * When only suitable themes are wanted, an overlay covers the header and every row created
     * afterwards, and the divider takes the disabled color. setDivider resets the height from the
     * new drawable, and a ColorDrawable has no intrinsic height, so the original height is applied
     * again.
     */
    private void onRelevantChecked(View content, CompoundButton button, boolean checked) {
        onlySuitable = checked;
        overlayVisible = onlySuitable;
        content.findViewById(R.id.overlay).setVisibility(overlayVisible ? View.VISIBLE : View.GONE);
        themeList.setDivider(overlayVisible ? new ColorDrawable(getResources().getColor(R.color.disabled_color)) : listDivider);
        themeList.setDividerHeight(listDivider.getIntrinsicHeight());
        themeAdapter.notifyDataSetChanged();
        applyFilter();
    }

    private void onConfirmedChecked(CompoundButton button, boolean checked) {
        confirmedOnly = checked;
        applyFilter();
    }

    /**
     * For example, checking alpha while match is checked sets sortMode to alpha. The suppressed
     * updateSortChecks then unchecks match without re-entering, and the listener is told once.
     * Unchecking the box that is already active sets the same mode again, updateSortChecks
     * re-checks that box, and checked is false, so nothing is reported.
     */
    private void onSortChecked(CompoundButton button, boolean checked) {
        if (suppressSortEvents) {
            return;
        }
        if (button == sortMatchCheckBox) {
            sortMode = UserApi.SortOrder.MMSortMatch;
        } else if (button == sortAlphaCheckBox) {
            sortMode = UserApi.SortOrder.MMSortAlpha;
        } else if (button == sortActivityCheckBox) {
            sortMode = UserApi.SortOrder.MMSortActivity;
        }
        suppressSortEvents = true;
        updateSortChecks();
        suppressSortEvents = false;
        if (checked && filterChangedListener != null) {
            filterChangedListener.onSortModeChanged(sortMode);
        }
    }

    /**
     * The adapter refresh re-binds the separators so their titles show the new filter-type label.
     */
    private void onFilterTypeConfirmed(RadioButton offerButton, DialogInterface dialog, int id) {
        filterType = offerButton.isChecked() ? "offer" : "search";
        filterTypeText.setText(offerButton.isChecked() ? R.string.mm_filter_offer : R.string.mm_filter_looking_for);
        themeAdapter.notifyDataSetChanged();
        applyFilter();
        dialog.dismiss();
    }

    /**
     * Unchecking a box that was checked fires its listener and so runs applyFilter. The new
     * adapter drops any inserted child rows, and createAdapter refills selectedThemes from the
     * current themeFilter.
     */
    public void resetFilters() {
        photoCheckBox.setChecked(false);
        relevantCheckBox.setChecked(false);
        confirmedCheckBox.setChecked(false);
        selectedThemes.clear();
        themeAdapter = this.createAdapter();
        themeList.setAdapter(themeAdapter);
    }

    /**
     * Clears the three boxes, restores their flags and the filter type from the new filter, then
     * rebuilds selectedThemes from the filter's ids and redraws the rows.
     */
    public void setThemeFilter(FilterSet filter) {
        themeFilter = filter;
        photoCheckBox.setChecked(false);
        relevantCheckBox.setChecked(false);
        confirmedCheckBox.setChecked(false);
        photoOnly = restoreCheckBox(photoCheckBox, "withPhoto");
        onlySuitable = restoreCheckBox(relevantCheckBox, "onlySuitable");
        confirmedOnly = restoreCheckBox(confirmedCheckBox, "confirmedOnly");
        if (themeFilter.getColFilters() != null && themeFilter.getColFilters().size() > 0) {
            filterType = ((FilterCondition) ((Map.Entry) themeFilter.getColFilters().get(0)).getValue()).getValue();
        } else {
            filterType = "offer";
        }
        filterTypeText.setText("offer".equals(filterType) ? R.string.mm_filter_offer : R.string.mm_filter_looking_for);
        rebuildSelectedThemes();
        themeAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSectionsPrepared(List<SortSection> sections) {

    }

    /**
     * Groups theme rows into sections titled by their parent topic's title, loading the parent
     * with a new TopicQuery on every call. compare reports every pair as equal.
     */
    class ThemeSectionCallbacks implements SectionLabeler {

        ThemeSectionCallbacks() {
        }

        @Override
        public String getSectionTitle(List<Item> items, Item item) {
            Topic theme = (Topic) item;

            String key = new TopicQuery().loadItem(LoadMode.LIST, theme.getParentId()).getTitle();
            if (!themeFilterTypes.containsKey(key)) {
                // Only the first parent seen for a title is recorded; SeparatorViewHolder uses the
                // entry to decide whether to add the filter-type label.
                themeFilterTypes.put(key, ChoiceStore.translateKey(theme.getParentId()));
            }
            return key;
        }

        @Override
        public String getKey(List<Item> items, Item item) {
            Topic theme = (Topic) item;

            return new TopicQuery().loadItem(LoadMode.LIST, theme.getParentId()).getTitle();
        }

        @Override
        public String getDescription(List<Item> items, Item item) {
            Topic theme = (Topic) item;

            return new TopicQuery().loadItem(LoadMode.LIST, theme.getParentId()).getTitle();
        }

        @Override
        public int compare(Item t0, Item t1) {
            return 0;
        }
    }

    @Override
    public void onItemsReady(List<Item> items) {

    }

    @Override
    public void onSectionItemsReady(ItemRepository itemService, List<Item> items) {

    }

    public FilterChangedListener getFilterChangedListener() {
        return filterChangedListener;
    }

    /**
     * Only replaces the filter; unlike setThemeFilter, it does not update the check boxes, the
     * filter type or selectedThemes.
     */
    public void setCurrentThemeFilter(FilterSet filter) {
        themeFilter = filter;
    }

    public void setFilterChangedListener(FilterChangedListener listener) {
        filterChangedListener = listener;
    }

    /**
     * Loads every id in the filter as a detail topic and groups the ids by root id. For example,
     * topics A and B under root R1 and C under R2 give {R1: [A, B], R2: [C]}. A null filter leaves
     * the map empty.
     */
    protected void rebuildSelectedThemes() {
        selectedThemes.clear();
        if (themeFilter != null) {
            List<Topic> selectedTopics = (List<Topic>) (List) (new TopicQuery(themeFilter.allIds())).loadItems(LoadMode.DETAIL);
            for (Topic theme : selectedTopics) {
                List<String> subList;
                if (selectedThemes.containsKey(theme.getRootId())) {
                    subList = selectedThemes.get(theme.getRootId());
                } else {
                    subList = new ArrayList<>();
                    selectedThemes.put(theme.getRootId(), subList);
                }
                subList.add(theme.getId());
            }
        }
    }

    /**
     * Adds one section per configured root topic id. A root whose query throws is logged and
     * skipped, so the other sections still appear. The selection is rebuilt here so the new rows
     * bind with the current filter's themes checked.
     */
    protected BaseRowAdapter createAdapter() {
        SortedSectionBuilder sectionBuilder = new SortedSectionBuilder(true);
        for (String rootTopicId : AppSettings.getMatchmakingFilterThemes()) {
            try {
                sectionBuilder.addSectionWithLimit(new TopicQuery(rootTopicId), SortOrder.NONE, 0,
                        this, new ThemeSectionCallbacks());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        BaseRowAdapter adapter = sectionBuilder.createAdapter(new ThemeListAdapter());
        rebuildSelectedThemes();

        return adapter;
    }


    /**
     * Builds a new FilterSet each time instead of editing themeFilter. The three flags are always
     * added, and the filter type becomes a column filter. Themes are added only when onlySuitable
     * is off; each root's title is fetched and used both as name and label. The result replaces
     * themeFilter, so later restores read what was last reported.
     */
    protected void applyFilter() {
        if (filterChangedListener != null) {
            FilterSet filter = new FilterSet();
            filter.addFlagFilter("withPhoto", photoOnly);
            filter.addFlagFilter("confirmedOnly", confirmedOnly);
            filter.addFlagFilter("onlySuitable", onlySuitable);
            if (filterType != null) {
                filter.addColFilter(R.string.filter_type_text, new FilterCondition("", "", filterType, FilterCondition.MatchType.NONE));
            }
            if (!onlySuitable) {
                for (String rootId : selectedThemes.keySet()) {
                    List<String> sublist = selectedThemes.get(rootId);
                    Topic rootTopic = RequestFactory.fetchThemeDetail(rootId);
                    filter.putTheme(rootTopic.getTitle(), sublist, rootTopic.getTitle());
                    // The check runs after putTheme, so an empty list is logged but still added to
                    // the filter.
                    if (sublist == null || sublist.size() == 0) {
                        AppLogger.error("filterChanged error. sublist empty " + sublist);
                    }
                }
            }
            themeFilter = filter;
            filterChangedListener.onFilterChanged(filter, onlySuitable);
        }
    }


    /**
     * onSortModeChanged is only called when a sort box becomes checked; onFilterChanged receives
     * the rebuilt filter and the onlySuitable flag.
     */
    public interface FilterChangedListener {
        void onSortModeChanged(UserApi.SortOrder sortMode);

        void onFilterChanged(FilterSet mainMapFilter, boolean mainMapUseActiveFilter);
    }


    /**
     * Uses two view types: 0 for theme rows and 1 for separator rows (TextItem). The layout and
     * tag-id switches return -1 for any other type.
     */
    protected final class ThemeListAdapter extends GuideListAdapter {

        /**
         * Reuses a holder stored as the view's tag under the type's tag id, so a recycled view
         * keeps its holder. Any other view type yields null. Overlay visibility is re-applied from
         * the static flag on every call.
         */
        @Override
        protected ItemViewHolder createViewHolder(int viewType, View view) {
            ItemViewHolder viewHolder = null;
            int tagId = getTagId(viewType);
            Object tag = view.getTag(tagId);

            switch (viewType) {
                case 0: {
                    if (tag != null && tag instanceof ThemeFilterView.ThemeItemViewHolder) {
                        viewHolder = (ThemeFilterView.ThemeItemViewHolder) tag;
                    } else {
                        viewHolder = new ThemeFilterView.ThemeItemViewHolder(view);
                        view.setTag(tagId, viewHolder);
                    }
                    break;
                }

                case 1: {
                    if (tag != null && tag instanceof SeparatorViewHolder) {
                        viewHolder = (SeparatorViewHolder) tag;
                    } else {
                        viewHolder = new ThemeFilterView.SeparatorViewHolder(view);
                        view.setTag(tagId, viewHolder);
                    }
                    break;
                }

            }
            RelativeLayout overlay = view.findViewById(R.id.overlay);
            if (overlay != null) {
                overlay.setVisibility(overlayVisible ? View.VISIBLE : View.GONE);
            }
            return viewHolder;
        }

        @Override
        public int getLayoutRes(int viewType) {
            int layoutId;
            switch (viewType) {
                case 0:
                    layoutId = R.layout.list_item_matchmaking;
                    break;
                case 1:
                    layoutId = R.layout.list_item_matchmaking_separator;
                    break;
                default:
                    layoutId = -1;
                    break;
            }
            return layoutId;
        }


        @Override
        public int getItemType(Item item) {
            int itemType = 0;
            if (item instanceof TextItem) {
                itemType = 1;
            }
            return itemType;
        }

        @Override
        public int getItemTypeCount() {
            return 2;
        }


        @Override
        public boolean isSeparator(int viewType) {
            return false;
        }



        @Override
        public int getTagId(int viewType) {
            int tagId;
            switch (viewType) {
                case 0:
                    tagId = R.id.list_item_theme_check_text;
                    break;
                case 1:
                    tagId = R.id.list_item_category_separator_tag_id;
                    break;
                default:
                    tagId = -1;
                    break;
            }
            return tagId;
        }

    }

    /**
     * Appends " (label)" to a section title when themeFilterTypes maps it to "offer" or "search".
     * The label follows the current filterType, not the stored value. For example, a title mapped
     * to "offer" while filterType is "search" shows the title followed by the looking-for text in
     * parentheses.
     */
    class SeparatorViewHolder extends app.listitem.SeparatorViewHolder {


        public SeparatorViewHolder(View view) {
            super(view);
        }

        @Override
        public void bind(Item item) {
            if (item instanceof TextItem) {
                String itemTitle = ((TextItem) item).getTitle();
                String filterTypeTranslation = themeFilterTypes.get(itemTitle);
                String extendedTitle = "offer".equals(filterTypeTranslation) || "search".equals(filterTypeTranslation)
                        ? itemTitle + " (" + getContext().getString("offer".equals(filterType) ? R.string.mm_filter_offer : R.string.mm_filter_looking_for) + ")"
                        : itemTitle;
                separatorText.setText(extendedTitle);
            }

        }
    }


    /**
     * One theme row. A click expands or collapses a category, or else toggles the check box, whose
     * listener updates the selection. suppressCheckEvents is set during bind so that setting the
     * checked state in code does not change the selection.
     */
    final class ThemeItemViewHolder extends ItemViewHolder implements View.OnClickListener {

        private final TextView themeText;
        private final TextView countText;
        private final CheckBox checkBox;
        private final ImageView modeImage;
        private int depth = 0;
        private Topic theme;
        private boolean suppressCheckEvents = false;

        public ThemeItemViewHolder(View view) {
            super(view, 0);
            themeText = view.findViewById(R.id.list_item_theme_text);
            countText = view.findViewById(R.id.list_item_theme_count);
            checkBox = view.findViewById(R.id.list_item_theme_check_box);
            modeImage = view.findViewById(R.id.static_ui_element_list_item_mode_image);
            theme = null;
            view.setOnClickListener(this);
            checkBox.setOnCheckedChangeListener((b, checked) -> onCheckChanged(b, checked));
        }

        /**
         * Searches the adapter by identity. The position counts adapter items only, not the
         * ListView header, and is -1 if the theme is not present.
         */
        private int findAdapterPosition() {
            for (int i = 0; i < themeAdapter.getCount(); i++) {
                if (themeAdapter.getItem(i) == theme) {
                    return i;
                }
            }
            return -1;
        }

        private void onCheckChanged(CompoundButton button, boolean checked) {
            if (suppressCheckEvents) {
                return;
            }
            setThemeSelected(checked);
        }

        /**
         * For a category, its descendant ids are handled along with its own, so checking it
         * selects the subtree and unchecking removes it. removeAll before addAll keeps ids from
         * being duplicated. Removing the last id of a root drops the root's key. Category and
         * nested themes refresh the adapter so parent rows redraw their partial state.
         */
        private void setThemeSelected(boolean checked) {
            List<String> list;
            if (selectedThemes.containsKey(theme.getRootId())) {
                list = selectedThemes.get(theme.getRootId());
            } else {
                list = new ArrayList<>();
                selectedThemes.put(theme.getRootId(), list);
            }
            List<String> selectedItems = new ArrayList<>();
            selectedItems.add(theme.getId());
            // flag 512 marks a theme that has sub-themes
            boolean isCategory = theme.hasFlag(512);
            boolean isThemeCategory = !theme.getParentId().equals(theme.getRootId());
            if (isCategory) {
                selectedItems = TopicQuery.collectDescendantIds(selectedItems);
                isCategory = true;
            } else if (isThemeCategory) {
                isCategory = true;
            }
            boolean refresh = false;
            if (list != null) {
                if (!checked) {
                    list.removeAll(selectedItems);
                    if (list.size() == 0) {
                        selectedThemes.remove(theme.getRootId());
                    }
                } else {
                    list.removeAll(selectedItems);
                    list.addAll(selectedItems);
                }
                refresh = true;
            }
            if (refresh && !suppressCheckEvents) {
                applyFilter();
            }
            if (isCategory) {
                themeAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void reloadImage(Item item) {

        }

        /**
         * The indent is depth times density times 10 px; for example, depth 2 at density 3.0 gives
         * a 60 px left margin.
         */
        @Override
        public void bind(Item item) {
            suppressCheckEvents = true;
            if (item instanceof Topic) {
                theme = (Topic) item;
                themeText.setText(theme.getTitle());
                depth = getDepth(theme);
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) themeText.getLayoutParams();
                mlp.setMargins((int) (depth * (SymeVexCFApp.getInstance().getDisplayMetrics().density * 10.0F)), 0, 0, 0);
                themeText.setLayoutParams(mlp);
                modeImage.setVisibility(theme.hasFlag(512) ? View.VISIBLE : View.GONE);
                modeImage.setRotation(expandedCategories.contains(item.getId()) ? 90f : 0f);
                if (themeCounts.containsKey(theme.getId())) {
                    countText.setText(Integer.toString(themeCounts.get(theme.getId())));
                } else {
                    countText.setText("");
                }

                // For a category, it counts its own selection plus the selected ids among its
                // descendants. For example, with 4 descendant ids, 2 of them selected and the
                // category itself not selected, the count is 2, so the box is checked and shown as
                // partial. Once all 4 are selected, the count is at least 4 and the box shows as
                // full.
                boolean checked = false;
                boolean indeterminate = false;
                List<String> list;
                if (selectedThemes.containsKey(theme.getRootId())) {
                    list = selectedThemes.get(theme.getRootId());
                    checked = (list != null && list.contains(theme.getId()));
                    if (list != null && theme.hasFlag(512)) {
                        List<String> items = new ArrayList<>();
                        items.add(theme.getId());

                        items = TopicQuery.collectDescendantIds(items);
                        int selectedCount = checked ? 1 : 0;
                        for (int i = 0; i < items.size(); i++) {
                            if (list.contains(items.get(i))) {
                                selectedCount++;
                            }
                        }
                        checked = selectedCount > 0;
                        indeterminate = selectedCount > 0 && selectedCount < items.size();
                    }
                }

                checkBox.setChecked(checked);
                CheckBoxStyle.setFullSelection(checkBox, !indeterminate);
                // Skips the check animation, so rebinding a recycled row does not animate from the
                // previous theme's state.
                checkBox.jumpDrawablesToCurrentState();

            }
            suppressCheckEvents = false;
        }

        /**
         * Expanding inserts the direct children fetched for this theme right after its row, one
         * level deeper. Collapsing removes the following Topic rows deeper than this row's bound
         * depth, so nested expanded rows go too. It stops at the first separator or at a row of
         * the same or lower depth.
         */
        @Override
        public void onClick(View v) {

            if (theme.hasFlag(512)) {
                int row = findAdapterPosition() + 1;
                if (expandedCategories.contains(theme.getId())) {
                    expandedCategories.remove(theme.getId());
                    while (row < themeAdapter.getCount()) {
                        Object item = themeAdapter.getItem(row);
                        if (!(item instanceof Topic)) {
                            break;
                        }
                        Topic childTopic = (Topic) item;
                        if (getDepth(childTopic) <= depth) {
                            break;
                        }
                        themeAdapter.removeItem(row);
                        themeDepths.remove(childTopic.getId());
                    }
                } else {
                    expandedCategories.add(theme.getId());
                    int childDepth = getDepth(theme) + 1;
                    List<Topic> topics = RequestFactory.fetchThemeList(theme.getId());
                    for (int i = 0; i < topics.size(); i++) {
                        themeAdapter.insertItem(topics.get(i), row + i);
                        themeDepths.put(topics.get(i).getId(), childDepth);
                    }
                }
                themeAdapter.notifyDataSetChanged();
            } else {
                checkBox.setChecked(!checkBox.isChecked());
            }

        }

    }




}
