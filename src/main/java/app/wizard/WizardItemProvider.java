/*
 * Loads a wizard page's rows by running a topic query for the page key and wrapping each Topic in
 * a WizardItem; non-Topic results are dropped. The requested load mode is ignored and a list load
 * is always run. Items come out at depth 0, unchecked and not yet selectable.
 */
package app.wizard;

import app.model2.Item;
import app.model2.ItemRepository;
import app.model2.LoadMode;
import app.topics.Topic;
import app.topics.TopicQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class WizardItemProvider implements ItemRepository {
    final String source;

    public WizardItemProvider(String key) {
        source = key;
    }

    @Override
    public ArrayList<Item> loadItems(LoadMode loadMode) {
        List<Item> items = new TopicQuery(source).loadItems(LoadMode.LIST);
        ArrayList<Item> wizardItems = new ArrayList<>(items.size());
        for (Item item : items) {
            if (item instanceof Topic) {
                Topic topic = (Topic) item;
                WizardItem<Topic> wItem = new WizardItem<>(topic);
                wizardItems.add(wItem);
            }
        }
        return wizardItems;
    }

    @Override
    public Collection<Class> getClasses() {
        return ListFactory.singletonList(WizardItem.class);
    }

    @Override
    public Class getEntityClass() {
        return WizardItem.class;
    }

    @Override
    public Item loadItem(LoadMode loadMode, String id) {
        return null;
    }
}
