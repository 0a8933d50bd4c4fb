/*
 * Describes a talk type with singular and plural display text and groups talks by it. findOrCreate
 * and groupTalks both load every stored group through TalkTypeProvider on each call and match on
 * the group id. When no stored group fits, a group with an empty id is built from the caller's
 * texts, and its singular text also serves as sort key.
 */
package app.lecture;

import android.database.Cursor;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.database.CursorHelper;
import app.model2.BaseItem;
import app.model2.Item;
import app.model2.LoadMode;
import app.model2.Named;
import app.util.StringUtils;

public class TalkGroup extends BaseItem implements Named {
    private String singularText = "";
    private String pluralText = "";
    private String sortKey = "";

    public String getPluralText() {
        return pluralText;
    }

    public String getSingularText() {
        return singularText;
    }

    protected TalkGroup(TalkGroup source) {
        super(source);
        singularText = source.singularText;
        pluralText = source.pluralText;
        sortKey = source.sortKey;
    }

    @Override
    public app.model2.Item copy() {
        return new TalkGroup(this);
    }

    TalkGroup() {
    }

    public static TalkGroup findOrCreate(String id, String singularText, String pluralText) {
        if (!StringUtils.isEmpty(id)) {
            ArrayList<Item> groups = new TalkTypeProvider().queryItems(LoadMode.LIST, true);
            if (groups != null) {
                // The raw cast assumes the provider returns only TalkGroup items; any other item
                // type fails with a ClassCastException in the loop.
                for (TalkGroup group : (ArrayList<TalkGroup>) (ArrayList) groups) {
                    if (group.getId().equals(id)) {
                        return group;
                    }
                }
            }
        }
        return new TalkGroup(singularText, pluralText);
    }

    /**
     * Buckets follow the provider's group order and empty buckets are dropped; talks with an empty
     * type go into a final fallback group, and talks whose type matches no stored group id appear
     * in no bucket.
     */
    public static List<Map.Entry<TalkGroup, List<Talk>>> groupTalks(List<Talk> talks, String singularText, String pluralText) {
        List<Map.Entry<TalkGroup, List<Talk>>> result;
        result = new ArrayList<>();
        List<Item> groups = new TalkTypeProvider().queryItems(LoadMode.LIST, true);
        for (TalkGroup group : (List<TalkGroup>) (List) groups) {
            List<Talk> selected = new ArrayList<>();
            for (Talk talk : talks) {
                if (!StringUtils.isEmpty(talk.getType())) {
                    if (talk.getType().equals(group.getId())) {
                        selected.add(talk);
                    }
                }
            }
            if (selected.size() > 0) {
                result.add(new AbstractMap.SimpleEntry<>(group, selected));
            }
        }
        List<Talk> selected = new ArrayList<>();
        for (Talk talk : talks) {
            if (StringUtils.isEmpty(talk.getType())) {
                selected.add(talk);
            }
        }
        if (selected.size() > 0) {
            TalkGroup group = new TalkGroup(singularText, pluralText);
            result.add(new AbstractMap.SimpleEntry<>(group, selected));
        }
        return result;
    }

    /**
     * Reads the group columns; missing ones default to empty strings.
     */
    public TalkGroup readFromCursor(Cursor cur) {
        itemId = CursorHelper.getString(cur, "ID", "");
        pluralText = CursorHelper.getString(cur, "ANZEIGETEXT_PL", "");
        singularText = CursorHelper.getString(cur, "ANZEIGETEXT_SG", "");
        sortKey = CursorHelper.getString(cur, "S_ORDER", "");
        return this;
    }

    /**
     * Builds an unsaved group with an empty id; the singular text doubles as sort key, so getName
     * returns it.
     */
    public TalkGroup(String singularText, String pluralText) {
        itemId = "";
        this.pluralText = pluralText;
        this.singularText = singularText;
        this.sortKey = singularText;
    }


    @Override
    public String getTitle() {
        return null;
    }

    /**
     * Returns the S_ORDER value for stored groups, or the singular text for groups built from
     * texts.
     */
    @Override
    public String getName() {
        return sortKey;
    }
}
