/*
 * Host interface that controllers use to get the result handler, set the search mode, finish
 * navigation and report exceptions.
 */
package app.search2;

import app.ui2.BaseWebFragment;

public interface NavigationHost {
    BaseWebFragment.FragmentListener getResultHandler();

    void setCallback(SearchCallbacks.SearchMode listener);

    void onNavigationFinished();

    void onException(Exception ex);
}
