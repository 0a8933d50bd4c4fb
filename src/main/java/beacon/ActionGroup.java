/*
 * Builds a tree of action groups from nested maps. parse runs from the constructor, so the whole
 * subtree exists once the root is built. It reads the description and actions, then turns each
 * non-reserved entry whose value is a map into a child stored under its lowercased key. A tag
 * index maps each comma-separated part of those keys to child keys for findChildrenByTag.
 * getFullName walks parent links to name a group by its path, which Action.buildKey uses.
 */
package beacon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class ActionGroup
{
  private final static class ReservedKeys
  {
    /**
     * Entries under these keys never become child groups, even when their value is a map.
     */
    public final static String[] reservedKeys = {"description", "actions"};
    
    public static boolean isReservedKey(final String key)
    {
      for (final String reservedKey : reservedKeys) {
        if (reservedKey.equals(key)) return true;
      }
      
      return false;
    }
  } // ReservedKeys
  
  private final ActionGroup               parent;
  private final String                    key;
  private String                          description;
  private Action[]                        actions       = null;
  private HashMap<String, ActionGroup>    children      = null;
  private HashMap<String, TreeSet<String>> tagIndex     = null;
  
  protected ActionGroup(final ActionGroup parent, final String key, final Map<String, Object> object)
  {
    this.parent = parent;
    this.key = key;
    parse(object);
  }
  
  public ActionGroup(final String key, final Map<String, Object> object)
  {
    this(null, key, object);
  }
  
  private void parse(final Map<String, Object> object)
  {
    this.description = (String)object.get("description");

    final Object[] action = (Object[])object.get("actions");

    if (action != null) {
      actions = new Action[action.length];
      
      for (int idx = 0; idx < action.length; idx++) {
        actions[idx] = new Action((Map<String, Object>)action[idx]);
      }
    }
    else if (object.containsKey("text")) {
      // single action
      actions = new Action[1];
      // With no "actions" array but a "text" key, the group's own map is read as one action's
      // properties.
      actions[0] = new Action(object);
    }
    
    this.children = new HashMap<String, ActionGroup>();
    this.tagIndex = new HashMap<String, TreeSet<String>>();
    for (Map.Entry<String, Object> entry : object.entrySet()) {
      if (!ReservedKeys.isReservedKey(entry.getKey()) && entry.getValue() instanceof Map) {
        // Example: key "Cafe,Food" is stored as child "cafe,food" and indexed under "cafe" and
        // "food". Keys differing only in case share one slot, and the later put replaces the
        // earlier.
        String key = entry.getKey().toLowerCase();
        String[] tags = key.split(",");
        for (String tag : tags) {
          TreeSet<String> list = tagIndex.get(tag);
          if (list == null) {
            list = new TreeSet<String>();
            tagIndex.put(tag, list);
          }
          list.add(key);
        }
        // The child keeps its key in the original case, which getFullName shows.
        ActionGroup group = new ActionGroup(this, entry.getKey(), (Map<String, Object>)object.get(entry.getKey()));
        children.put(key, group);
      }
    }
  }
  
  /**
   * Returns null, not an empty list, when nothing matches. The tag is not lowercased, so only
   * lowercase tags can match, and results follow the sorted order of child keys.
   */
  public List<ActionGroup> findChildrenByTag(final String tag)
  {
    List<ActionGroup> list = null;
  
    if (hasChildren()) {
      TreeSet<String> keys = tagIndex.get(tag);
      if (keys != null) {
        for (String key : keys) {
          if (children.containsKey(key)) {
            if (list == null) list = new ArrayList<ActionGroup>();
            list.add(children.get(key));
          }
        }
      }
    }
    
    return list;
  }
  
  /**
   * Example: "A" under "Hall" under root "venue" gives "venue_Hall_A"; an underscore is added only
   * while a parent remains.
   */
  public String getFullName() 
  {
    String fullname = "";
    
    ActionGroup group = this;
    while (group != null) {
      fullname = group.getKey() + fullname;
      group = group.getParent();
      if (group != null) fullname = "_" + fullname;
    }
    
    return fullname;
  }
  
  public Action[] getActions()
  {
    return actions;
  }
  
  public Map<String, ActionGroup> getChildren()
  {
    return children;
  }
  
  public String getKey()
  {
    return key;
  }
  
  public ActionGroup getParent()
  {
    return parent;
  }
  
  public boolean hasActions()
  {
    return (actions != null && actions.length > 0);
  }
  
  public boolean hasChildren()
  {
    return (children != null && children.size() > 0);
  }
  
}
