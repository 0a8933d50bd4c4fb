/*
 * Holds a user's filter selection: theme id groups with titles, per-column conditions, flag
 * toggles, excluded ids, a current theme and a target entity class. fromJson and toJson convert it
 * to and from a JSON object with the keys themes, colfilters, flagfilters, exclude, currentTheme
 * and entityType. buildEntityList turns the theme groups, the current theme and the non-empty
 * conditions into a repository query for companies, products, talks or jobs. Getters hand out the
 * live collections, so callers share and can change this state.
 */
package app.search;

import android.text.TextUtils;

import app.exhibitor.Company;
import app.exhibitor.CompanyFilterQuery;
import app.favourites.EntityType;
import app.jobs.Job;
import app.jobs.JobsByFilterQuery;
import app.lecture.Talk;
import app.lecture.TalksIntersectQuery;
import app.model2.CursorRepository;
import app.model2.FilterCondition;
import app.model2.ItemRepository;
import app.model2.LoadMode;
import app.query.MultiThemeQuery;
import app.query.ProductItem;
import app.themefilter.ThemeItem;
import app.topics.Topic;
import app.topics.TopicQuery;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FilterSet {

	/**
	 * Maps each theme group key to its id list; a group counts as an active filter even when its
	 * list is empty.
	 */
	final HashMap<String, List<String>> themeIds = new HashMap<String, List<String>>();
	
	final HashMap<String, String> themeTitles = new HashMap<String, String>();
	
	/**
	 * Column index and condition pairs in insertion order. The same index may appear twice, but in
	 * JSON a later entry with that index replaces the earlier one.
	 */
	final ArrayList<Entry<Integer, FilterCondition>> colFilters = new ArrayList<Entry<Integer, FilterCondition>>();
	
	final ArrayList<ThemeItem> flagFilters = new ArrayList<ThemeItem>();
	
	private final ArrayList<String> excludedIds = new ArrayList<String>();
	
	private Class entityClass;
	
	private String currentTheme = "";

	/**
	 * Returns the ids of the topic's child themes, with the topic's own id last. Example: T with
	 * children A and B, where B has flag 512 and child C, yields [A, C, B, T].
	 */
	public static List<String> collectIds(Topic topic) {
		ArrayList<String> ids = new ArrayList<String>();
		TopicQuery query = new TopicQuery(topic.getId());
		ArrayList<Topic> themes = query.fetchItems(LoadMode.LIST, true);
		for (Topic theme : themes) {
			if (theme.hasFlag(512))
				// entries with flag 512 are expanded recursively
				ids.addAll(collectIds(theme));
			else
				ids.add(theme.getId());
		}
		ids.add(topic.getId());
		return ids;
	}
	
	/**
	 * Reverses toJson; a missing section leaves its collection empty. Throws NumberFormatException
	 * for a colfilters key that is not an integer, and JSONException when a flag value cannot be
	 * read as a boolean.
	 */
	public static FilterSet fromJson(JSONObject jo) throws JSONException {
		FilterSet filter = new FilterSet();
		JSONObject col;
		// themes
		JSONObject jt = jo.optJSONObject("themes");
		if(jt != null) {
			Iterator<String> theitr = jt.keys();
			while (theitr.hasNext()) {
				String key2 = theitr.next();
				JSONObject elem = jt.optJSONObject(key2);
				if(elem != null) {
					JSONArray ja= elem.optJSONArray("ids");
					if(ja != null) {
						ArrayList<String> list = new ArrayList<String>();
						for(int i = 0; i < ja.length(); i++)
							list.add(ja.getString(i));
						filter.themeIds.put(key2, list);
					}
					String title = elem.optString("titles");
					if(title != null) {
						filter.themeTitles.put(key2, title);
					}
				}
			}
		}
		col = jo.optJSONObject("colfilters");
		if(col != null) {
			Iterator<String> itr = col.keys();
			while(itr.hasNext()) {
				String key = itr.next();
				JSONObject elem = col.optJSONObject(key);
				if(elem != null) {
					Entry<Integer, FilterCondition> entry = new SimpleEntry<Integer, FilterCondition>(Integer.parseInt(key), FilterCondition.fromJson(elem));
					filter.colFilters.add(entry);
				}
			}
		}
		col = jo.optJSONObject("flagfilters");
		if(col != null) {
			Iterator<String> itr2 = col.keys();
			while(itr2.hasNext()) {
				String key = itr2.next();
				ThemeItem item = new ThemeItem(key, col.getBoolean(key));
				filter.flagFilters.add(item);
			}
		}
		JSONArray ja = jo.optJSONArray("exclude");
		if(ja != null) {
			for(int i = 0; i < ja.length(); i++)
				filter.excludedIds.add(ja.getString(i));
		}
		// optString returns an empty string when the key is absent, so currentTheme never becomes
		// null here.
		filter.currentTheme = jo.optString("currentTheme");
		// An absent entityType leaves entityClass null rather than failing.
		String type = jo.optString("entityType", null);
		if(type != null)
			filter.entityClass = EntityType.fromName(type).getEntityClass();
		return filter;
	}
	
	public void putTheme(String key, List<String> ids, String title) {
		themeIds.put(key, ids);
		themeTitles.put(key, title);
	}

	/**
	 * Uses the argument, not the stored entityClass field. Each theme group becomes one id list,
	 * and the current theme a one-element list after them. Conditions with an empty value are
	 * dropped, and flag filters and excluded ids are not passed on. Subclasses are accepted
	 * through isAssignableFrom; any other class throws a RuntimeException.
	 */
	public ItemRepository buildEntityList(Class<?> entityClass) {
		// first: get column conditions
		ArrayList<FilterCondition> conditions = new ArrayList<FilterCondition>();
		for(Entry<Integer, FilterCondition> col:colFilters)
		{
			String val = col.getValue().getValue();
			if(!TextUtils.isEmpty(val))
				conditions.add(col.getValue());
		}
		
		ArrayList<List<String>> themes = new ArrayList<List<String>>();
		for(List<String> ids:themeIds.values())
			themes.add(ids);	
		if(!TextUtils.isEmpty(currentTheme))
			themes.add(Arrays.asList(currentTheme));
		CursorRepository res = null;
		if(Company.class.isAssignableFrom(entityClass))
			res = new CompanyFilterQuery(themes, conditions);
		else if(ProductItem.class.isAssignableFrom(entityClass))
			res = new MultiThemeQuery(themes, conditions);
		else if(Talk.class.isAssignableFrom(entityClass))
			res = new TalksIntersectQuery(themes, conditions);
		else if(Job.class.isAssignableFrom(entityClass))
			res = new JobsByFilterQuery(themes, conditions);
		if(res == null)
			throw new RuntimeException("Unsupported entity class " + entityClass.toString());
		return res;
	}

	/**
	 * Returns the first flag filter whose key equals key, or null for a null key or no match.
	 */
	public ThemeItem findFlagFilter(String key) {
		if(key == null)
			return null;
		if(getFlagFilters().size() > 0) {
			for(int i = 0; i < getFlagFilters().size(); i++) {
				ThemeItem item = getFlagFilters().get(i);
				if(key.equals(item.getKey()))
					return item;
			}
			return null;
		}
		return null;
	}

	/**
	 * Flattens all groups in HashMap iteration order, which is unspecified, and keeps duplicates.
	 */
	public List<String> allIds() {
		List<String> l = new ArrayList<String>();
		for(String cat:themeIds.keySet()) {
			List<String> ids = themeIds.get(cat);
			l.addAll(ids);
		}
		return l;
	}

	public int countThemeIds(String key) {
		List<String> ids = themeIds.get(key);
		if(ids == null)
			return 0;
		return ids.size();
	}

	/**
	 * Theme groups, column conditions with a non-empty value and checked flags count as filters;
	 * excluded ids, the current theme and the entity class do not.
	 */
	public boolean isEmpty() {
		if(!themeIds.isEmpty())
			return false;
		if(!colFilters.isEmpty()) {
			for(Entry<Integer, FilterCondition> item:colFilters) {
				String value = item.getValue().getValue();
				if(!TextUtils.isEmpty(value))
					return false;
			}
		}
		if(!flagFilters.isEmpty()) {
			for(ThemeItem item:flagFilters) 
				if(item.isChecked2())
					return false;
		}
		return true;
	}
	
	/**
	 * Returns an empty object when isEmpty is true, so excludes, the current theme and the entity
	 * type are written only alongside at least one active filter. Unchecked flags are still
	 * written, as false.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject jo = new JSONObject();
		if(isEmpty())
			return jo;
		JSONObject jlvl = new JSONObject();
		jo.put("themes", jlvl);
		for(String key:themeIds.keySet()) {
			JSONArray ja = new JSONArray(themeIds.get(key));
			
			JSONObject elem = new JSONObject();
			elem.put("ids", ja);
			elem.put("titles", themeTitles.get(key));
			jlvl.put(key, elem);
		}
		if(colFilters != null && colFilters.size() > 0) {
			JSONObject jcol = new JSONObject();
			jo.put("colfilters", jcol);
			for(Entry<Integer, FilterCondition> col:colFilters) {
				jcol.put(col.getKey().toString(), col.getValue().toJson());
			}
		}
		if(flagFilters != null && flagFilters.size() > 0) {
			JSONObject jcol = new JSONObject();
			jo.put("flagfilters", jcol);
			for(ThemeItem flag:flagFilters) {
				jcol.put(flag.getKey(), flag.isChecked2());
			}
		}
		jo.put("exclude", new JSONArray(excludedIds));
		if(!TextUtils.isEmpty(currentTheme))
			jo.put("currentTheme", currentTheme);
		if(entityClass != null)
			jo.put("entityType", EntityType.fromClass(entityClass).toString());
		return jo;
	}

	public static boolean isEmptyOrNull(FilterSet filter) {
		return filter == null || filter.isEmpty();
	}

	/**
	 * Appends without replacing an existing entry for the same column index.
	 */
	public void addColFilter(int columnIndex, FilterCondition condition) {
		Entry<Integer, FilterCondition> item = new SimpleEntry<Integer, FilterCondition>(columnIndex, condition);
		colFilters.add(item);
	}

	public void addExclude(String id) {
		getExcludes().add(id);
	}

	public void addFlagFilter(String flag, boolean value) {
		flagFilters.add(new ThemeItem(flag, value));
	}

	/**
	 * These getters return the live collections, so changes made by callers alter this set.
	 */
	public ArrayList<Entry<Integer, FilterCondition>> getColFilters() {
		return colFilters;
	}

	public String getCurrentTheme() {
		return currentTheme;
	}

	public Class getEntityClass() {
		return entityClass;
	}

	public ArrayList<String> getExcludes() {
		return excludedIds;
	}

	public Collection<String> getThemeKeys() {
		return themeIds.keySet();
	}

	public ArrayList<ThemeItem> getFlagFilters() {
		return flagFilters;
	}

	public Collection<String> getThemeIds(String key) {
		return themeIds.get(key);
	}

	public String getThemeTitle(String key) {
		return themeTitles.get(key);
	}

	public void setCurrentTheme(String currentTheme) {
		this.currentTheme = currentTheme;
	}

	public void setEntityClass(Class entityClass) {
		this.entityClass = entityClass;
	}
}
