/*
 * Holds a wizard dialog's settings, each map keyed by page key: titles, minimum and maximum answer
 * counts, preselected id sets and an optional page order. Titles are read for every page and, when
 * no order is given, their keys define the pages; the other values may be null. The preselected
 * sets are used by reference as the live selection sets.
 */
package app.wizard;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class DialogConfig {
    private Map<String, Integer> minAnswers;
    private Map<String, Integer> maxAnswers;
    private Map<String, Set<String>> groups;
    private Map<String, String> titles;
    private List<String> order;

    public DialogConfig() { }

    public Map<String, Integer> getMaxAnswers() {
        return maxAnswers;
    }

    public Map<String, Integer> getMinAnswers() {
        return minAnswers;
    }

    public Map<String, Set<String>> getGroups() {
        return groups;
    }

    public Map<String, String> getTitles() {
        return titles;
    }

    public List<String> getOrder() {
        return order;
    }

    public void setMaxAnswers(Map<String, Integer> answers) {
        maxAnswers = answers;
    }

    public void setMinAnswers(Map<String, Integer> answers) {
        minAnswers = answers;
    }

    public void setGroups(Map<String, Set<String>> groups) {
        this.groups = groups;
    }

    public void setTitles(Map<String, String> titles) {
        this.titles = titles;
    }

    public void setOrder(List<String> order) {
        this.order = order;
    }
}
