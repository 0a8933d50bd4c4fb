/*
 * Keeps string lists under the keys "offer", "search" and "" (the default), and a null key always
 * maps to the default. The static helpers swap "offer" and "search", and map a theme name to its
 * filter type through the AppSettings arrays. A list must first be stored with setList or
 * setDefault, because addTo and addToDefault fetch the existing list from the map and add to it.
 */
package app.model4;

import app.settings.AppSettings;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChoiceStore {

    private Map<String, List<String>> lists = new HashMap<>();

    public ChoiceStore() {
    }

    public static String invertChoice(String sel) {
        if("offer".equals(sel)) {
            return "search";
        }
        if("search".equals(sel)) {
            return "offer";
        }
        return sel;
    }

    /**
     * Finds key's index in the filter themes, or in the general themes when those are null, and
     * returns the type at that same index. Returns null when types is null, when both theme arrays
     * are null or when nothing matches. Types must be at least as long as the theme array used.
     */
    public static String translateKey(String key) {
        String[] types = AppSettings.getMatchmakingFilterTypes();

        if(types != null) {
            String[] themes = AppSettings.getMatchmakingFilterThemes();
            if(themes == null) {
                themes = AppSettings.getMatchmakingThemes();
            }

            if(themes != null) {
                for(int i = 0; i < themes.length; ++i) {
                    if(key.equals(themes[i])) {
                        return types[i];
                    }
                }
            }
        }
        return null;
    }

    /**
     * Stores the other store's list references rather than copies, and skips keys the other store
     * lacks, so existing lists here are kept for those keys.
     */
    public void copyFrom(ChoiceStore other) {
        // copy lists if they are setup in other choice store
        for(String key : keys()) {
            List<String> list = other.getList(key);
            if(list != null) {
                lists.put(key, list);
            }
        }
    }

    public static Collection<String> keys() {
        return Arrays.asList(
                "offer",
                "search",
                "");
    }

    public void addToDefault(String sel) {
        // Throws NullPointerException when no default list has been set.
        lists.get("").add(sel);
    }

    public void addTo(String key, String sel) {
        if(key == null) {
            key = "";
        }
        lists.get(key).add(sel);
    }

    public List<String> getDefault() {
        return lists.get("");
    }

    public List<String> getList(String key) {
        if(key == null) {
            key = "";
        }
        return lists.get(key);
    }

    public boolean hasDefault() {
        return lists.containsKey("");
    }

    public void setDefault(List<String> list) {
        lists.put("", list);
    }

    public void setList(String key, List<String> list) {
        if(key == null) {
            key = "";
        }
        lists.put(key, list);
    }
}
