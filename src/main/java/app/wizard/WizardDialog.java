/*
 * Runs a multi-page selection wizard as a dialog fragment: each page key from the config loads a
 * list of topic rows, and folder rows expand in place into indented child rows. Each page's
 * selections live in a set inside the answers map, and selectedKeys points at the current page's
 * set, so edits land in the map handed to the result callback on finish. The positions index maps
 * row ids to adapter rows and must be rebuilt after every row insert or removal, because ancestor
 * lookup, subtree walks and parent propagation all read it. Minimum and maximum answer counts gate
 * paging, finishing, cancelling and which rows stay enabled.
 */
package app.wizard;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import app.adapter.BaseRowAdapter;
import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;
import app.listitem.BaseItemAdapter;
import app.listitem.ItemTypeHandler.OnItemBoundListener;
import app.listitem.ItemViewHolder;
import app.lookup.RequestFactory;
import app.model2.Item;
import app.model2.LoadMode;
import app.settings.AppLogger;
import app.topics.Topic;

import de.teldatix.android.eyeguidecf.bauma16.R;
import de.teldatix.android.eyeguidecf.views.IndexableListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WizardDialog extends DialogFragment implements OnItemBoundListener {
    /**
     * Called from onDismiss, so it fires for a finish, a cancel button press and a system cancel
     * alike.
     */
    public interface DismissListener {
        void onDismissed();
    }

    /**
     * Configuration comes through setConfig and the listener setters rather than constructor
     * arguments; setConfig must be called before onCreateDialog.
     */
    public WizardDialog() {
    }

    /**
     * Receives the whole answers map, each page's set of selected ids keyed by page key, not only
     * the last page.
     */
    public interface ResultCallback {
        void onResult(Map<String, Set<String>> results);
    }

    private IndexableListView listView;
    private Button nextButton;
    private Button prevButton;
    private Button finishButton;
    private Button cancelButton;
    private TextView titleView;
    private TextView pageNumberView;
    private TextView counterView;

    private BaseRowAdapter adapter;
    /**
     * Page keys in display order; pageIndex indexes into this array.
     */
    private String[] pageKeys;
    /**
     * The current page's set from answers, swapped in by showPage; adding or removing ids here
     * updates answers directly.
     */
    private Set<String> selectedKeys;
    private int pageIndex = 0;
    /**
     * -1 means no limit; both limits are reloaded from the config for each page.
     */
    private int minAnswers = -1;
    private int maxAnswers = -1;

    private DialogConfig config;

    /**
     * Item id to adapter row for the rows currently in the list; stale after any insert or removal
     * until rebuildPositionIndex runs.
     */
    private Map<String, Integer> positions = new ArrayMap<String, Integer>();
    /**
     * Page key to selected ids; seeded from the config's groups, so those same set objects are
     * edited in place.
     */
    private Map<String, Set<String>> answers = new ArrayMap<String, Set<String>>();
    private ResultCallback resultCallback;
    private DismissListener dismissListener;

    // ----------------------------
    // Action Handling

    @Override
    public void onItemBound(ItemViewHolder holder, View view, Item item) {
        // Listeners are set on every bind rather than once per holder, because WizardViewFactory
        // reuses holders across rows and the lambdas must capture the item now shown.
        if (holder instanceof WizardItemViewHolder && item instanceof WizardItem) {
            final WizardItemViewHolder wItemHolder = (WizardItemViewHolder) holder;
            final WizardItem<Topic> wItem = (WizardItem<Topic>) item;

            wItemHolder.setOnClickListener(v -> onRowClick(wItem, v));
            wItemHolder.setOnCheckedChangeListener((buttonView, isChecked) -> onRowCheckedChange(wItem, buttonView, isChecked));
        }
    }

    private void onRowClick(WizardItem<Topic> item, View view) {
        onItemClick(item);
    }

    private void onRowCheckedChange(WizardItem<Topic> item, CompoundButton buttonView, boolean isChecked) {
        onCheckedChange(item, isChecked);
    }

    /**
     * Handles a checkbox toggle: it updates this row, its subtree or its ancestors, then refreshes
     * enabled states, the counter, cancelability and the list.
     */
    private void onCheckedChange(WizardItem<Topic> item, boolean checked) {
        AppLogger.debug("onCheckedChange " + item.getId());

        // flag 512 marks a folder-item
        boolean isFolder = item.getItem().hasFlag(512);

        if (isFolder && (maxAnswers > 0)) {
            // when maximum answer count is set, folder-items only expand or
            // collapse their child items
            toggleChildren(item);
            // Expanding or collapsing shifts the rows below, so positions must be rebuilt before
            // anything reads them.
            rebuildPositionIndex();
            adapter.notifyDataSetChanged();
            return;
        }

        // Unchecking a checked, partial folder clears partial, so the next block removes its id.
        // Example: a partial folder is unchecked, partial becomes false, its id is removed, and
        // its descendants are deselected further down.
        if (item.isChecked() && item.isPartial() && !checked) {
            item.setPartial(false);
        }
        // A partial folder is never added to or removed from selectedKeys; only a full check or
        // uncheck changes the set.
        if (!item.isPartial()) {
            if (checked)
                selectedKeys.add(item.getId());
            else
                selectedKeys.remove(item.getId());
        }

        item.setChecked(checked);

        // if the item is a folder-item and it's expanded (and not partially
        // selected) then all its visible children get selected or deselected,
        // otherwise all its descendants are selected or deselected in the
        // selection set
        if (isFolder) {
            if (item.isExpanded() && !item.isPartial()) {
                // The folder's own row and depth mark where the walk starts and where it stops.
                setSubtreeChecked(checked, positions.get(item.getId()), item.getDepth());
            } else if (item.isChecked()) {
                selectDescendants(item.getItem());
            } else if (!item.isChecked()) {
                deselectDescendants(item.getItem());
            }
        } else {
            // get top most parent
            String id = item.getId();
            // Null when the row is not in positions, and equal to id for a top-level row, which
            // has no folder above it to update.
            String topId = findTopAncestor(id);
            if (topId != null && !topId.equals(id)) {
                // propagate state up through all the parents of this item
                propagateParentState(topId);
            }
        }

        // The selection count may have crossed maxAnswers, so enabled states are recomputed before
        // the counter and the list refresh.
        updateItemStates();

        updateCounter();
        updateFinishState();
        adapter.notifyDataSetChanged();
    }

    /**
     * Handles a tap on the row text or folder icon: folders expand or collapse, disabled rows are
     * ignored, and other rows toggle their checked state and update their ancestors as a checkbox
     * change would.
     */
    private void onItemClick(WizardItem<Topic> item) {
        AppLogger.info("onClick " + item.getId());

        if (item.getItem().hasFlag(512)) {
            toggleChildren(item);
            rebuildPositionIndex();
        } else if (!item.isSelectable()) {
            return;
        } else {
            boolean checked = !item.isChecked();
            item.setChecked(checked);
            String id = item.getId();
            if (!item.isPartial()) {
                if (checked) {
                    selectedKeys.add(item.getId());
                } else {
                    selectedKeys.remove(item.getId());
                }
            }
            String topId = findTopAncestor(id);
            if (topId != null && !topId.equals(id)) {
                propagateParentState(topId);
            }
        }

        updateItemStates();
        updateCounter();
        updateFinishState();
        adapter.notifyDataSetChanged();
    }

    // ----------------------------
    // Getter / Setter only helpers

    public void setConfig(DialogConfig config) {
        this.config = config;
    }

    public void setDismissListener(DismissListener listener) {
        dismissListener = listener;
    }

    public void setResultCallback(ResultCallback listener) {
        resultCallback = listener;
    }

    /**
     * Throws when setConfig was not called. Without an order list, titles must be non-null because
     * its keys become the pages.
     */
    private void loadConfig() {
        if (config == null) {
            throw new IllegalArgumentException("dialog config must not be null");
        }
        if (config.getOrder() != null) {
            // create fixed order of pages
            pageKeys = config.getOrder().toArray(new String[0]);
        } else {
            // if no order is given the pages are created in the
            // order of the titles map
            pageKeys = config.getTitles().keySet().toArray(new String[0]);
        }
        if (config.getGroups() != null) {
            // The group sets are put in by reference, so the config's sets become the live
            // selection sets.
            answers.putAll(config.getGroups());
        }
    }

    /**
     * Must run before showPage, which writes to all of these views.
     */
    private void bindViews(View diaView) {
        // get all views
        listView = (IndexableListView) diaView.findViewById(R.id.dialog_mm_wizard_list);
        nextButton = (Button) diaView.findViewById(R.id.dialog_mm_wizard_next);
        prevButton = (Button) diaView.findViewById(R.id.dialog_mm_wizard_prev);
        finishButton = (Button) diaView.findViewById(R.id.dialog_mm_wizard_finish);
        cancelButton = (Button) diaView.findViewById(R.id.dialog_mm_wizard_cancel);
        titleView = (TextView) diaView.findViewById(R.id.dialog_mm_wizard_title);
        pageNumberView = (TextView) diaView.findViewById(R.id.dialog_mm_wizard_page_num);
        counterView = (TextView) diaView.findViewById(R.id.dialog_mm_wizard_counter);

        // register click listeners
        nextButton.setOnClickListener(v -> onNextClick(v));
        prevButton.setOnClickListener(v -> onPrevClick(v));
        finishButton.setOnClickListener(v -> onFinishClick(v));
        cancelButton.setOnClickListener(v -> onCancelClick(v));
    }

    /**
     * Inserts parent's children as consecutive rows starting at upperpos, each at the given depth
     * and checked if already selected. Example: a folder at row 4 with depth 0 and three children
     * gives rows 5, 6 and 7 at depth 1. Later rows shift down, so positions stays stale until it
     * is rebuilt.
     */
    private void addChildItems(Topic parent, int upperpos, int depth) {
        // get children of this parent
        List<Topic> childrenTopics = RequestFactory.fetchThemeList(parent.getId());

        for (int i = 0; i < childrenTopics.size(); i++) {
            // build item
            final Topic child = childrenTopics.get(i);
            final WizardItem<Topic> wChild = new WizardItem<Topic>(child);

            // get the position of the child and insert it next to its parent
            int pos = upperpos + i;

            // set item properties
            wChild.setDepth(depth);
            if (selectedKeys.contains(wChild.getId())) {
                wChild.setChecked(true);
            } else {
                wChild.setChecked(false);
            }

            // insert
            adapter.insertItem(wChild, pos);
        }
    }

    /**
     * A selection above maxAnswers keeps the user on this page with a toast. The next button is
     * hidden on the last page, so pageIndex stays inside pageKeys.
     */
    private void onNextClick(View v) {
        if (isBelowMin()) { showMinToast(minAnswers); }
        if (isAboveMax()) {
            showMaxToast(maxAnswers);
        } else {
            pageIndex++;
            showPage();
        }
    }

    /**
     * The previous button is hidden on the first page, which keeps pageIndex from dropping below
     * zero.
     */
    private void onPrevClick(View v) {
        pageIndex--;
        showPage();
    }

    /**
     * Dismissing afterwards triggers onDismiss and so the dismiss listener.
     */
    private void onFinishClick(View v) {
        if (isBelowMin()) { showMinToast(minAnswers); }
        if (isAboveMax()) {
            showMaxToast(maxAnswers);
        } else {
            if (resultCallback != null) {
                resultCallback.onResult(answers);
            }
            getDialog().dismiss();
        }
    }

    /**
     * Dismissal is refused while the current page has fewer than minAnswers selected ids.
     */
    private void onCancelClick(View v) {
        if (isBelowMin()) {
            showMinToast(minAnswers);
        } else {
            getDialog().dismiss();
        }
    }

    /**
     * Does nothing for a folder missing from positions. Callers must rebuild positions afterwards,
     * because rows are added or removed below the folder.
     */
    private void toggleChildren(WizardItem<Topic> item) {
        Topic topic = item.getItem();
        int depth = item.getDepth();

        if (positions.containsKey(topic.getId())) {
            // get position of the folder-item
            int pos = positions.get(topic.getId());

            if (item.isExpanded()) {
                // collapse
                item.setExpanded(false);
                // remove children from list
                removeChildItems(topic, pos + 1, depth);
            } else {
                // expand
                item.setExpanded(true);
                // add children to list
                addChildItems(topic, pos + 1, depth + 1);
                // children added, check for selectable
                updateItemStates();
            }
        }
    }

    /**
     * Removes each following row that is deeper than the folder, expanded grandchildren included,
     * and stops at the first sibling or shallower row. pos stays fixed because each removal moves
     * the next row into it.
     */
    private void removeChildItems(Topic parent, int pos, int depth) {
        while (pos < adapter.getCount() && ((WizardItem<Topic>) adapter.getItem(pos)).getDepth() > depth) {
            adapter.removeItem(pos);
        }
    }

    /**
     * Marks rows to match selectedKeys after a page's adapter is built, so positions must already
     * be rebuilt.
     */
    private void restoreSelection() {
        // build a set of all topics which must be selected, but are not so
        // far (because they are part of some folder)
        Set<String> additionalSelect = new ArraySet<String>();

        for (String key : selectedKeys) {
            Integer pos = positions.get(key);
            if (pos == null || pos == -1) {
                // this is a deep value and not visible at the moment
                Topic topic = RequestFactory.fetchThemeDetail(key);
                if (topic != null) {
                    // colorise parent of not visible items
                    Integer parentPos = positions.get(topic.getParentId());
                    // A hidden selected topic makes its visible parent look partially checked,
                    // unless the parent itself is selected.
                    if (!selectedKeys.contains(topic.getParentId())
                            && parentPos != null && parentPos != -1) {
                        WizardItem<Topic> wParent =
                                (WizardItem<Topic>) adapter.getItem(parentPos);
                        wParent.setChecked(true);
                        wParent.setPartial(true);
                    }
                }

            } else {
                // this is a visible topic, mark as checked
                WizardItem<Topic> wChild = (WizardItem<Topic>) adapter.getItem(pos);
                wChild.setChecked(true);
                wChild.setPartial(false);
                Topic topic = wChild.getItem();
                if (topic.hasFlag(512)) {
                    // if the topic is a folder, we have to select all of its
                    // known children
                    List<Topic> childrenList = RequestFactory.fetchThemeList(topic.getId());
                    // Only direct children are added, not deeper descendants. They are collected
                    // separately so selectedKeys is not changed while the loop iterates it.
                    for (Topic childTopic : childrenList) {
                        additionalSelect.add(childTopic.getId());
                    }
                }
            }
        }

        selectedKeys.addAll(additionalSelect);
    }

    /**
     * Adds each descendant id, recursing into nested folders. It fetches child lists instead of
     * reading rows, so collapsed subtrees are included.
     */
    private void selectDescendants(Topic parent) {
        List<Topic> childrenList = RequestFactory.fetchThemeList(parent.getId());

        for (Topic child : childrenList) {
            if (child.hasFlag(512)) {
                selectDescendants(child);
            }
            selectedKeys.add(child.getId());
        }
    }

    /**
     * max is passed as the format argument of the message.
     */
    private void showMaxToast(int max) {
        String maxToast = getContext().getString(R.string.mm_max_answers, max);
        Toast.makeText(getContext(), maxToast, Toast.LENGTH_LONG).show();
    }

    private void showMinToast(int min) {
        // min picks the plural form and is also the format argument.
        String minToast = getContext().getResources().getQuantityString(R.plurals.mm_min_answers, min, min);
        Toast.makeText(getContext(), minToast, Toast.LENGTH_LONG).show();
    }

    /**
     * Removes each descendant id, recursing into nested folders, by fetching child lists, so
     * hidden rows are cleared too.
     */
    private void deselectDescendants(Topic parent) {
        List<Topic> childrenList = RequestFactory.fetchThemeList(parent.getId());

        for (Topic child : childrenList) {
            if (child.hasFlag(512)) {
                deselectDescendants(child);
            }
            selectedKeys.remove(child.getId());
        }
    }

    /**
     * Shows "x of y" when a maximum exists and just the count otherwise; folder ids are not
     * counted in x.
     */
    private void updateCounter() {
        // count selected
        int count = countSelectedAnswers();

        // display
        if (maxAnswers > 0) {
            counterView.setText(getString(R.string.mm_x_of_y_selected, count, maxAnswers));
        } else {
            counterView.setText(getString(R.string.mm_x_selected, count));
        }
    }

    /**
     * Must run after every adapter insert or removal, because later lookups by id read this map.
     */
    private void rebuildPositionIndex() {
        // map the id of every item in the adapter to its position
        positions.clear();
        for (int i = 0; i < adapter.getCount(); i++) {
            WizardItem<Topic> item = (WizardItem<Topic>) adapter.getItem(i);
            positions.put(item.getId(), i);
        }
    }

    /**
     * Rebuilds the whole page for pageIndex. Order matters: positions are rebuilt before
     * restoreSelection, which reads them, and restoreSelection runs before updateItemStates and
     * updateCounter, which count the restored selection.
     */
    private void showPage() {
        // get config for current page
        final String key = pageKeys[pageIndex];
        // The set is used by reference, so selections are kept when the user moves to another page
        // and back.
        selectedKeys = answers.get(key);
        if (selectedKeys == null) {
            selectedKeys = new ArraySet<String>();
            answers.put(key, selectedKeys);
        }

        // set title
        titleView.setText(config.getTitles().get(key));

        // set page count
        if (pageKeys.length > 1) {
            // Example: the third of four pages shows "3 / 4".
            pageNumberView.setText(String.format("%d / %d", pageIndex + 1, pageKeys.length));
        } else {
            // A single page gets a done label and a visible cancel button instead of a page
            // number.
            finishButton.setText(R.string.done_text);
            cancelButton.setVisibility(View.VISIBLE);
        }

        // detect max and min number of selections
        String maxKey = key;
        // Limits are looked up by the page key without a trailing .offer or .search, so both
        // variants share limits; this stripped key also selects the adapter's items. Example:
        // "topics.offer" becomes "topics".
        if (maxKey.endsWith(".offer")) {
            maxKey = maxKey.substring(0, maxKey.length() - 6);
        }
        if (maxKey.endsWith(".search")) {
            maxKey = maxKey.substring(0, maxKey.length() - 7);
        }
        // A missing map or key gives -1, meaning no limit.
        maxAnswers = config.getMaxAnswers() != null && config.getMaxAnswers().containsKey(maxKey)
                ? config.getMaxAnswers().get(maxKey)
                : -1;
        minAnswers = (config.getMinAnswers() != null && config.getMinAnswers().containsKey(maxKey))
                ? config.getMinAnswers().get(maxKey)
                : -1;
        if (minAnswers > 0) {
            // Adds a superscript asterisk to the title when answers are required.
            titleView.setText(Html.fromHtml(titleView.getText() + "<sup>*</sup>"));
        }

        // create adapter
        adapter = createAdapter(maxKey);

        // find all positions of the folders inside the adapter
        rebuildPositionIndex();

        // mark all selections
        restoreSelection();

        // update finish state
        updateFinishState();

        // inform about selectable items
        updateItemStates();

        // set adapter
        listView.setAdapter(adapter);

        // set counter
        updateCounter();

        // page navigation
        if (pageIndex == pageKeys.length - 1) {
            nextButton.setVisibility(View.GONE);
            finishButton.setVisibility(View.VISIBLE);
        } else {
            nextButton.setVisibility(View.VISIBLE);
            finishButton.setVisibility(View.GONE);
        }
        if (pageIndex == 0) {
            // On the first page the previous button keeps its space (INVISIBLE) when more pages
            // follow and is removed (GONE) for a single page.
            prevButton.setVisibility(pageKeys.length > 1 ? View.INVISIBLE : View.GONE);
        } else {
            prevButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Once the count reaches maxAnswers, unchecked rows are disabled and checked rows stay enabled
     * so they can still be unchecked. Example: with max 3 and three non-folder ids selected, every
     * unchecked row is disabled; with no maximum, every row stays enabled.
     */
    private void updateItemStates() {
        // check if more items can be selected/unselected
        int count = countSelectedAnswers();

        boolean maxReached = maxAnswers > 0 && maxAnswers <= count;
        // loop over current adapter, check all items
        for (int i = 0; i < adapter.getCount(); i++) {
            WizardItem<Topic> item = (WizardItem<Topic>) adapter.getItem(i);
            item.setSelectable(!maxReached || item.isChecked());
        }
    }

    /**
     * Counts only non-folder ids in selectedKeys, like updateCounter.
     */
    private boolean isAboveMax() {
        if (maxAnswers == -1) return false;
        return countSelectedAnswers() > maxAnswers;
    }

    /** The selected ids that are not folders. */
    private int countSelectedAnswers() {
        int count = 0;
        for (String key : selectedKeys) {
            // Each id is looked up to test the folder flag. Example: {folder, t1, t2} counts 2.
            Topic topic = RequestFactory.fetchThemeDetail(key);
            if (!topic.hasFlag(512)) {
                count += 1;
            }
        }
        return count;
    }

    /**
     * Unlike isAboveMax, this counts every id in the set, folder ids included.
     */
    private boolean isBelowMin() {
        if (minAnswers == -1) return false;
        return selectedKeys.size() < minAnswers;
    }

    /**
     * A multi-page wizard can never be cancelled by back press or outside touch; a single page can
     * be once minAnswers is met. Example: one page, min 2, one id selected → not cancelable.
     */
    private void updateFinishState() {
        setCancelable(pageKeys.length > 1
                ? false
                : isBelowMin()
                ? false
                : true
        );
    }

    private BaseRowAdapter createAdapter(String key) {
        // we need a WizardItemProvider for each page, because the key of the
        // page is the only configuration param for this provider
        WizardItemProvider provider = new WizardItemProvider(key);

        ArrayList<Item> items = provider.loadItems(LoadMode.LIST);

        BaseItemAdapter viewFactory = new WizardViewFactory();
        // The dialog receives onItemBound for each bound row, which is where row listeners are
        // attached.
        viewFactory.setOnItemBoundListener(this);
        return new BaseRowAdapter(viewFactory, items, 1);
    }

    /**
     * Climbs parent ids while the parent is a visible row and returns the highest visible one;
     * null when key itself is not visible. Example: t under folder B under folder A, all visible →
     * A.
     */
    private String findTopAncestor(String key) {
        if (positions.containsKey(key)) {
            int pos = positions.get(key);
            WizardItem<Topic> wItem = (WizardItem<Topic>) adapter.getItem(pos);
            String parentId = wItem.getItem().getParentId();
            if (positions.containsKey(parentId)) {
                return findTopAncestor(parentId);
            } else {
                return key;
            }
        } else {
            return null;
        }
    }

    /**
     * Traverses down through all foldered elements and collects the checked items.
     * Then the checked state of a folder will be updated and returned.
     */
    private boolean propagateParentState(String key) {
        if (positions.containsKey(key)) {
            int pos = positions.get(key);

            WizardItem<Topic> item = (WizardItem<Topic>) adapter.getItem(pos);
            Topic topic = item.getItem();

            int checked = 0;
            int size = 0;

            // Walks every following row deeper than this folder, so size counts all visible
            // descendants, not just direct children.
            for (int idx = pos + 1; idx < adapter.getCount(); idx++) {
                WizardItem<Topic> wItem = ((WizardItem<Topic>) adapter.getItem(idx));
                if (wItem.getDepth() <= item.getDepth()) {
                    break;
                }

                size += 1;

                // An expanded subfolder counts by its recomputed state instead of its stored flag,
                // while its own descendants are still counted again by this loop.
                if (wItem.isExpanded()) {
                    if (propagateParentState(wItem.getItem().getId())) {
                        checked += 1;
                    }
                } else if (wItem.isChecked()) {
                    checked += 1;
                }
            }

            // Update folder state:

            // is the value checked ?
            boolean checkedValue = checked > 0 ? true : false;
            // is the value only partial checked ?
            boolean partialValue = checkedValue && checked != size;

            // Example: three descendant rows with two checked → checked and partial, and the id is
            // removed; three of three → checked, not partial, and the id is added; none →
            // unchecked.
            item.setChecked(checkedValue);
            item.setPartial(partialValue);

            if (checkedValue && !partialValue) {
                selectedKeys.add(item.getId());
            } else {
                selectedKeys.remove(item.getId());
            }

            // partialValue implies checkedValue, so this returns whether any descendant row
            // counted as checked.
            return checkedValue || partialValue;
        }

        return false;
    }

    /**
     * Checks or unchecks every row below pos that is deeper than depth, grandchildren included,
     * and mirrors each into selectedKeys; children of collapsed rows are not in the list and are
     * left alone.
     */
    private void setSubtreeChecked(boolean checked, int pos, int depth) {
        // walk the following rows as long as they are children, not siblings
        for (int i = pos + 1; i < adapter.getCount(); i++) {
            WizardItem<Topic> item = (WizardItem<Topic>) adapter.getItem(i);
            if (item.getDepth() <= depth) {
                break;
            }

            item.setChecked(checked);
            if (checked) {
                selectedKeys.add(item.getId());
            } else {
                selectedKeys.remove(item.getId());
            }
        }
    }

    /**
     * Order matters: views are bound before showPage writes them, and loadConfig fills pageKeys
     * and answers, which showPage reads.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // create all views, bind them to the current dialog and register
        // additional listeners

        // initialize the dialog
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View diaView = inflater.inflate(R.layout.dialog_mm_wizard, null);

        bindViews(diaView);

        loadConfig();
        showPage();

        // create the actual dialog
        Dialog dialog = new Dialog(getContext(), android.R.style.ThemeOverlay);
        dialog.setContentView(diaView);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancel is followed by onDismiss, which tells the listener.
        super.onCancel(dialog);
    }

    /**
     * Runs after a finish, a cancel button press and a system cancel alike, so the listener sees
     * every close.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismissed();
        }
    }
}
